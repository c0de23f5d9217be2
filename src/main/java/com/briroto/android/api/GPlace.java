package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A named location such as a ticket destination.
 */
public interface GPlace extends GLatLng
{
    /**
     * A place adds a name to a GLatLng.
     */
    String getName();
    boolean isEqual(GCommon other);

    GPlace clone();
}
