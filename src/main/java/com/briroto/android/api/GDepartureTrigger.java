package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Fires when the device leaves a place.
 */
public interface GDepartureTrigger extends GTrigger
{
    /**
     * The place whose departure fires the trigger.
     */
    GPlace getLocation();
    GPrimitive getConfig();
}
