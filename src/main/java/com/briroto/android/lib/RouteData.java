package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * A route with its associated places.
 */
interface RouteData extends GCommon
{
    /**
     * Replaces this route and its places with the contents of the given map.
     */
    void fromPrimitive(GPrimitive map);

    /**
     * Builds a primitive in the format fromPrimitive reads.
     */
    GPrimitive toPrimitive();

    /**
     * Returns the route.
     * @return Array of locations.
     */
    GArray<GLocation> getRoute();

    /**
     * Returns the places.
     * @return Array of places.
     */
    GArray<GPlace> getPlaces();

    void setRoute(GArray<GLocation> route);

    void setPlaces(GArray<GPlace> places);
}
