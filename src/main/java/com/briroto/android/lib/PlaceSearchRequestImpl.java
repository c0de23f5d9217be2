/*
 * Holder for a place search request: a search term, a location and a caller-supplied context
 * object. The constructor stores all three, and nothing in the class changes them afterwards. The
 * getters return each value exactly as given, context included.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.core.GLatLng;

class PlaceSearchRequestImpl implements GPlaceSearchRequest {
    public PlaceSearchRequestImpl(String searchTerm, GLatLng location, Object context) {
        this.searchTerm = searchTerm;
        this.location = location;
        this.context = context;
    }

    @Override
    public String getSearchTerm() {
        return searchTerm;
    }

    @Override
    public GLatLng getLocation() {
        return location;
    }

    @Override
    public Object getContext() {
        return context;
    }

    //------------------------
    // Private Members
    //------------------------
    private String  searchTerm;
    private GLatLng location;
    private Object  context;
}
