package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;

/**
 * Plans a route through a list of stops. It is an event sink for the ROUTE_PLANNER_* bits
 * in BrirotoEvents.
 */
public interface GRoutePlanner extends GEventSink
{
    GArray<GPlace> getStops();
    void addStop(GPlace stop);
    void addStops(GArray<GPlace> stops);
    void removeStop(GPlace stop);
    /**
     * Ranks are positions in the list that getStops returns.
     */
    void moveStop(int oldRank, int newRank);
    GArray<GLocation> getRoute();
}
