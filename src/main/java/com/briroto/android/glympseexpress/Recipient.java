/*
 * Base type for one share target, made of an int type, display name, address and optional icon. It
 * is built directly or restored from a JSON object that persist wrote. persist saves type, name
 * and address but not the icon. createInvite turns the three values into an invite. isValid
 * (always true) and sendInvite (does nothing) are defaults that subclasses override.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;

import org.json.JSONObject;

class Recipient {

    //=========================================================================
    //
    // Consts
    //
    //=========================================================================

    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String ADDRESS = "address";
    public static final String IMAGE = "image";

    //=========================================================================
    //
    // Instance Vars
    //
    //=========================================================================

    protected int _type;
    protected String _name;
    protected String _address;
    protected Drawable _drawable;

    //=========================================================================
    //
    // Constructors
    //
    //=========================================================================

    public Recipient(int type, String name, String address, Drawable drawable) {
        _type = type;
        _name = name;
        _address = address;
        _drawable = drawable;
    }

    public Recipient(JSONObject jsonObject) {
        // Missing keys give type 0 and a null name and address; the icon stays null.
        _type = jsonObject.optInt(TYPE, 0);
        _name = jsonObject.optString(NAME, null);
        _address = jsonObject.optString(ADDRESS, null);
    }

    //=========================================================================
    //
    // Public Methods
    //
    //=========================================================================

    public GInvite createInvite() {
        return BrirotoFactory.createInvite(getType(), getName(), getAddress());
    }

    public String getAddress() {
        return _address;
    }

    public String getName() {
        return _name;
    }

    public int getType() {
        return _type;
    }

    public Drawable getDrawable() {
        return _drawable;
    }

    public boolean hasDrawable() {
        return (null != _drawable);
    }

    /**
     * A null name or address makes JSONObject.put remove that key, so it reads back as null.
     * Errors are swallowed, which can leave the object partly filled.
     */
    public void persist(JSONObject jsonObject) {
        try {
            jsonObject.put(TYPE, _type);
            jsonObject.put(NAME, _name);
            jsonObject.put(ADDRESS, _address);
        } catch (Throwable ignore) {
            // Can ignore as not critical
        }
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Subclasses that deliver the invite themselves override this and call completeClientSideSend
     * when delivery starts.
     */
    public void sendInvite(GInvite invite) {
        // Nothing to do by default
    }

} // Recipient
