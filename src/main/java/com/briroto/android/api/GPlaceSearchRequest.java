package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * What a place search asked for: the term, the location and the caller's context.
 */
public interface GPlaceSearchRequest
{
    String getSearchTerm();
    GLatLng getLocation();
    /**
     * The caller object given with the search, handed back unchanged.
     */
    Object getContext();
}
