package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * LocationUpdatesMethod under its own name, whose watching never makes the platform active, so a
 * peer can follow locations without bringing the platform (and the watched tickets) into the
 * active state.
 */
class StealthLocationUpdatesMethod extends LocationUpdatesMethod
{
    @Override
    public String getName()
    {
        // Chosen: the sibling's name with "stealth"; no caller in this tree sends it by name.
        return Helpers.staticString("get_stealth_location_updates");
    }

    /**
     * Intentionally empty, so watching never switches the platform to active; calling super here
     * would undo that.
     */
    @Override
    protected void setActive(GBrirotoPrivate brirotoPrivate, boolean active)
    {
    }
}
