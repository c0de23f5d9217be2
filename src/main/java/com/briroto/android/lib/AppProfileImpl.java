/*
 * Holds an app's id, name and icon image and moves them to and from a GPrimitive key-value record.
 * decode and encode use the keys "id", "name" and "icon", and the icon is stored there as its URL
 * string. isEqual compares the same three values. Both constructors create the icon object, which
 * decode and encode call without a null check.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class AppProfileImpl implements GAppProfile {
    private String id;
    private String name;
    private GImagePrivate icon;

    //  ===================================================
    //
    //  Construction
    //
    //  ===================================================

    public AppProfileImpl() {
        // The empty image is created here so that a later decode has an object whose URL it can
        // set.
        icon = new ImageImpl();
    }

    public AppProfileImpl(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = new ImageImpl(icon, null);
    }

    //  ===================================================
    //
    //  GAppProfile Implementation
    //
    //  ===================================================

    @Override
    public GImage getIcon() {
        return icon;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    //  ===================================================
    //
    //  GSerializable Implementation
    //
    //  ===================================================

    @Override
    public void decode(GPrimitive source) {
        id = source.getString(Helpers.staticString("id"));
        name = source.getString(Helpers.staticString("name"));
        // The URL is written into the existing image object rather than replacing it, so a caller
        // already holding the result of getIcon sees the new URL.
        icon.setUrl(source.getString(Helpers.staticString("icon")));
    }

    @Override
    public void encode(GPrimitive dest, int flags) {
        // Empty values are left out of the output, so an encoded profile with no name has no
        // "name" key at all.
        if (!Helpers.isEmpty(id)) {
            dest.put(Helpers.staticString("id"), id);
        }
        if (!Helpers.isEmpty(name)) {
            dest.put(Helpers.staticString("name"), name);
        }
        String url = icon.getUrl();
        if (!Helpers.isEmpty(url)) {
            dest.put(Helpers.staticString("icon"), url);
        }
    }

    //  ===================================================
    //
    //  GComparable Implementation
    //
    //  ===================================================

    @Override
    public boolean isEqual(GCommon other) {
        // other must be an AppProfileImpl or null; a null argument passes the cast and is rejected
        // by the check below.
        AppProfileImpl profile = (AppProfileImpl)other;

        if (profile == null) {
            return false;
        }

        if (!Helpers.safeEquals(id, profile.id)) {
            return false;
        }

        if (!Helpers.safeEquals(name, profile.name)) {
            return false;
        }

        if (icon == null) {
            if (profile.icon != null) {
                return false;
            }
        } else if (profile.icon == null) {
            return false;
        } else if (!Helpers.safeEquals(icon.getUrl(), profile.icon.getUrl())) {
            return false;
        }

        return true;
    }
}
