/*
 * Holds one card event as a plain mutable record: each getter returns what its matching setter
 * last stored, with no validation or copying. The one derived value is the native flag, which
 * setKind recomputes from the kind string, so the kind and the flag stay in step only while the
 * kind is changed through setKind.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardEventImpl implements GCardEventPrivate
{
    @Override
    public String getCardId()
    {
        return m_card_id;
    }

    @Override
    public String getCardMemberId()
    {
        return m_card_member_id;
    }

    @Override
    public long getCreatedTime()
    {
        return m_created_time;
    }

    @Override
    public GPrimitive getData()
    {
        return m_data;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getKind()
    {
        return m_kind;
    }

    @Override
    public long getLastModifiedTime()
    {
        return m_last_modified_time;
    }

    @Override
    public String getType()
    {
        return m_type;
    }

    @Override
    public String getUserId()
    {
        return m_user_id;
    }

    @Override
    public boolean isNativeKind()
    {
        return m_native;
    }

    @Override
    public void setCardId(String card_id)
    {
        m_card_id = card_id;
    }

    @Override
    public void setCardMemberId(String card_member_id)
    {
        m_card_member_id = card_member_id;
    }

    @Override
    public void setCreatedTime(long created_time)
    {
        m_created_time = created_time;
    }

    @Override
    public void setData(GPrimitive data)
    {
        m_data = data;
    }

    @Override
    public void setId(String event_id)
    {
        m_id = event_id;
    }

    @Override
    public void setKind(String kind)
    {
        m_kind = kind;
        // Recomputed on every call, so a later setKind with any other kind clears the flag, and
        // setting "native" again sets it back; Helpers.safeEquals compares the literal "native"
        // against the new kind.
        m_native = Helpers.safeEquals(Helpers.staticString("native"), m_kind);
    }

    @Override
    public void setLastModifiedTime(long last_modified_time)
    {
        m_last_modified_time = last_modified_time;
    }

    @Override
    public void setType(String object_type)
    {
        m_type = object_type;
    }

    @Override
    public void setUserId(String user_id)
    {
        m_user_id = user_id;
    }

    private String m_card_id;
    private String m_card_member_id;
    private GPrimitive m_data;
    private String m_id;
    private String m_kind;
    private long m_last_modified_time;
    private long m_created_time;
    private String m_type;
    private String m_user_id;

    /**
     * Starts true, so an event whose kind was never set reports itself as native until setKind is
     * called.
     */
    private boolean m_native = true;
}
