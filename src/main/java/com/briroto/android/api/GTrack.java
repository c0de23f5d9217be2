package com.briroto.android.api;

import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;

/**
 * A series of locations.
 */
public interface GTrack
{
    int length();
    /**
     * The fixes in order; GList walks them from first to last.
     */
    GList<GLocation> getLocations();
}
