/*
 * Holds one pickup item read from a GPrimitive: the constructor copies twelve keyed values into
 * private fields once, and each getter returns its stored field. The object has no setters, so
 * nothing the class exposes can change these values after construction, and the getters never read
 * the primitive again.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupItem;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PickupItemImpl implements GPickupItem
{
    /**
     * Each field is filled by looking up its snake_case key with getString or getLong, so the key
     * names here must match the incoming data exactly for a field to be populated.
     */
    public PickupItemImpl(GPrimitive primitive)
    {
        m_id          = primitive.getString(Helpers.staticString("id"));
        m_itemId      = primitive.getLong(Helpers.staticString("item_id"));
        m_pickupId    = primitive.getLong(Helpers.staticString("pickup_id"));
        m_quantity    = primitive.getLong(Helpers.staticString("quantity"));
        m_status      = primitive.getString(Helpers.staticString("status"));
        m_name        = primitive.getString(Helpers.staticString("name"));
        m_description = primitive.getString(Helpers.staticString("description"));
        m_location    = primitive.getString(Helpers.staticString("location"));
        m_foreignId   = primitive.getString(Helpers.staticString("foreign_id"));
        // Both timestamps are kept exactly as getLong returns them; no unit conversion or time
        // correction is applied here.
        m_createdTime = primitive.getLong(Helpers.staticString("created_time"));
        m_updatedTime = primitive.getLong(Helpers.staticString("updated_time"));
        m_avatarUrl   = primitive.getString(Helpers.staticString("avatar_url"));
    }

    @Override
    public String getAvatarUrl() {
        return m_avatarUrl;
    }

    @Override
    public long getCreatedTime() {
        return m_createdTime;
    }

    @Override
    public String getDescription() {
        return m_description;
    }

    @Override
    public String getForeignId() {
        return m_foreignId;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public long getItemId() {
        return m_itemId;
    }

    @Override
    public String getLocation() {
        return m_location;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public long getPickupId() {
        return m_pickupId;
    }

    @Override
    public long getQuantity() {
        return m_quantity;
    }

    @Override
    public String getStatus() {
        return m_status;
    }

    @Override
    public long getUpdatedTime() {
        return m_updatedTime;
    }

    /**
     * Fields are assigned only in the constructor, which is why the class needs no synchronization
     * of its own to read them.
     */
    private String m_id;
    private long   m_itemId;
    private long   m_pickupId;
    private long   m_quantity;
    private String m_status;
    private String m_name;
    private String m_description;
    private String m_location;
    private String m_foreignId;
    private long   m_createdTime;
    private long   m_updatedTime;
    private String m_avatarUrl;
}
