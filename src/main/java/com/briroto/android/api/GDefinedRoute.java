package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;

/**
 * A route defined for a group, loaded from GeoJSON data at its path.
 */
public interface GDefinedRoute extends GPersistable
{
    String getName();
    String getPath();
    int getState();
    GArray<GLocation> getRoute();
    GArray<GPlace> getPlaces();
    void load();
    void onLoadFailed();
    void invalidateCache();
    /**
     * Takes GeoJSON, the same form the route loads from its path.
     */
    void applyGeoJSONData(GPrimitive data);
    void clone(GDefinedRoute other);
}
