/*
 * Stores a travel mode as an integer code plus an optional settings record. It converts codes to
 * and from names, and serializes both into a GPrimitive under the keys "type" and "settings".
 * isEqual treats two modes as equal when their codes match and their settings are both null or
 * report isEqual.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TravelModeImpl implements GTravelMode {
    private int mode;
    private GPrimitive settings;

    public static String modeToString(int mode) {
        switch (mode) {
            // Codes 1 to 5 map to drive, cycle, walk, airline and transit; any other code,
            // including 0, yields "default".
            case 1: return Helpers.staticString("drive");
            case 2: return Helpers.staticString("cycle");
            case 3: return Helpers.staticString("walk");
            case 4: return Helpers.staticString("airline");
            case 5: return Helpers.staticString("transit");
            default: return Helpers.staticString("default");
        }
    }

    public static int modeFromString(String level) {
        // Empty or unrecognised names, "default" among them, give 0, which modeToString maps back
        // to "default".
        if (!Helpers.isEmpty(level)) {
            // Accepts the names modeToString produces for codes 1 to 5 and also "driving",
            // "bicycling" and "walking". So modeFromString("bicycling") gives 2, which
            // modeToString turns into "cycle".
            if (level.equals("drive") || level.equals("driving")) {
                return 1;
            } else if (level.equals("cycle") || level.equals("bicycling")) {
                return 2;
            } else if (level.equals("walk") || level.equals("walking")) {
                return 3;
            } else if (level.equals("airline")) {
                return 4;
            } else if (level.equals("transit")) {
                return 5;
            }
        }

        // default to nothing
        return 0;
    }

    //  ===================================================
    //
    //  Construction
    //
    //  ===================================================

    public TravelModeImpl() {
    }

    public TravelModeImpl(int mode, GPrimitive settings) {
        this.mode = mode;
        this.settings = settings;
    }

    //  ===================================================
    //
    //  GTravelMode Implementation
    //
    //  ===================================================

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public GPrimitive getSettings() {
        return settings;
    }

    //  ===================================================
    //
    //  GSerializable Implementation
    //
    //  ===================================================

    @Override
    public void decode(GPrimitive source) {
        // The mode is read from key "type", the same key encode writes it under.
        mode = (int)source.getLong(Helpers.staticString("type"));
        settings = source.get(Helpers.staticString("settings"));
    }

    @Override
    public void encode(GPrimitive dest, int flags) {
        // The mode is always written, even when it is 0, while settings are written only when
        // present.
        dest.put(Helpers.staticString("type"), mode);
        if (null != settings) {
            dest.put(Helpers.staticString("settings"), settings);
        }
    }

    //  ===================================================
    //
    //  GComparable Implementation
    //
    //  ===================================================

    @Override
    public boolean isEqual(GCommon other) {
        // other must be a TravelModeImpl or null; null passes the cast and returns false below.
        TravelModeImpl otherMode = (TravelModeImpl)other;

        if (otherMode == null) {
            return false;
        }

        if (mode != otherMode.mode) {
            return false;
        }

        if (settings == null) {
            if (otherMode.settings != null) {
                return false;
            }
        } else if (otherMode.settings == null || !settings.isEqual(otherMode.settings)) {
            return false;
        }

        return true;
    }
}
