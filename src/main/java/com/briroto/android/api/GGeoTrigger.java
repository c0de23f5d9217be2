package com.briroto.android.api;

import com.briroto.android.core.GRegion;

/**
 * Fires when the device enters or leaves a region.
 */
public interface GGeoTrigger extends GTrigger
{
    /**
     * The region whose entry or exit fires the trigger.
     */
    GRegion getRegion();
    int getTransition();
}
