/*
 * Plans a route through an ordered list of stops and reports through its own event sink when the
 * route is ready. Every change to the stops calls rebuildDirections, which looks up directions for
 * each pair of neighbouring stops and starts a query for any pair not yet known. A StopListener on
 * each query calls finishRoute when that query reports back. Once no directions object is in state
 * 1, finishRoute fires event 32, and getRoute then joins the finished legs into one cached list of
 * locations.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GRoutePlanner;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.Vector;

class RoutePlannerImpl implements GRoutePlanner {

    /**
     * Attached to each directions query; an event of type 19 with bit 1 set in its code makes the
     * planner check again whether the route can be finished.
     */
    private static class StopListener implements GEventListener {
        private RoutePlannerImpl planner;

        public StopListener(RoutePlannerImpl planner) {
            this.planner = planner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object context) {
            if (19 == type && 0 != (1 & code)) {
                planner.finishRoute();
            }
        }
    }

    //  ===================================================
    //
    //  Internal Members
    //
    //  ===================================================

    private GBriroto               briroto;
    private CommonSink             eventSink;
    private GVector<GPlace>        stops;
    private GVector<GDirections>   directions;
    private GVector<GLocation>     route;
    private StopListener           stopListener;

    //  ===================================================
    //
    //  RoutePlanner Implementation
    //
    //  ===================================================

    public RoutePlannerImpl(GBriroto briroto)
    {
        this.briroto = briroto;
        this.eventSink = new CommonSink(Helpers.staticString("RoutePlanner"));
        this.stops = new GVector<GPlace>();
        this.directions = new GVector<GDirections>();
        this.stopListener = new StopListener(Helpers.wrapThis(this));
        this.route = new GVector<GLocation>();
    }

    //  ===================================================
    //
    //  Implementation
    //
    //  ===================================================

    private GDirections findDirections(GLatLng o, GLatLng d)
    {
        // A linear search that finds a leg only when both origin and destination match by equals;
        // it returns null if none does.
        int max = directions.size();

        for (int ii = 0; ii < max; ++ii)
        {
            GDirections curr = directions.elementAt(ii);
            if (curr.getOrigin().equals(o) && curr.getDestination().equals(d))
            {
                return curr;
            }
        }

        return null;
    }

    private void rebuildDirections()
    {
        // The cached route is dropped first so getRoute cannot return points built from the old
        // stop order.
        route.removeAllElements();

        int max = stops.size();
        // With zero stops or one stop there is no leg to query, so completion is reported at once.
        if (max < 2)
        {
            finishRoute();
            return;
        }

        boolean querying = false;

        // Builds n-1 legs: for stops A, B, C the legs are A to B and B to C.
        for (int ii = 0; ii < max - 1; ++ii)
        {
            GPlace prev = (GPlace)stops.elementAt(ii);
            GPlace curr = (GPlace)stops.elementAt(ii + 1);
            LatLng o = new LatLng(prev.getLatitude(), prev.getLongitude());
            LatLng d = new LatLng(curr.getLatitude(), curr.getLongitude());
            GDirections dirs = findDirections(o, d);
            if (null == dirs)
            {
                GEventSink sink = briroto.getDirectionsManager().queryDirections(o, d, 1, null);
                sink.addListener(stopListener);
                ((Vector)directions).addElement(sink);
                // Records that a leg is still being fetched; if every leg was already known, the
                // route is finished right away below.
                querying = true;
            }
        }

        if (!querying)
        {
            finishRoute();
        }
    }

    private void finishRoute()
    {
        route.removeAllElements();

        int max = directions.size();

        for (int ii = 0; ii < max; ++ii) {
            GDirections curr = directions.elementAt(ii);
            // Any directions object still in state 1 stops completion; the listener on that query
            // triggers another check later.
            if (1 == curr.getState()) {
                return;
            }
        }

        // Listeners of this planner receive event 32 with code 1, with Helpers.wrapThis(this) as
        // the extra object.
        eventsOccurred(briroto, 32, 1, Helpers.wrapThis(this));
    }

    //  ===================================================
    //
    //  GRoutePlanner Implementation
    //
    //  ===================================================

    @Override
    public void addStop(GPlace stop)
    {
        stops.addElement(stop);
        rebuildDirections();
    }

    @Override
    public void addStops(GArray<GPlace> stops)
    {
        // All stops are appended before a single rebuild, rather than one rebuild per stop.
        int max = stops.length();
        for (int ii = 0; ii < max; ++ii)
        {
            this.stops.addElement(stops.at(ii));
        }
        rebuildDirections();
    }

    @Override
    public GArray<GLocation> getRoute()
    {
        // A non-empty route is returned as is. It is emptied on every rebuild and on completion,
        // so it is rebuilt here on first request.
        if (route.size() > 0) {
            return route;
        }

        int max = stops.size();

        for (int ii = 0; ii < max - 1; ++ii) {
            GPlace prev = (GPlace)stops.elementAt(ii);
            GPlace curr = (GPlace)stops.elementAt(ii + 1);
            LatLng o = new LatLng(prev.getLatitude(), prev.getLongitude());
            LatLng d = new LatLng(curr.getLatitude(), curr.getLongitude());
            GDirections dirs = findDirections(o, d);

            // Legs with no directions, or not in state 2, are left out, so the route can have gaps
            // while queries are pending.
            if (null != dirs && 2 == dirs.getState()) {
                //  Skip the first point of every leg after the first one
                boolean skipFirst = true;
                for (GLocation point : dirs.getTrack().getLocations()) {
                    // Each leg after the first starts at the stop where the previous leg ended, so
                    // its first point is dropped. For legs A-B with points p0..p3 and B-C with
                    // q0..q2, the route is p0..p3, then q1, q2.
                    if (0 < ii && skipFirst) {
                        skipFirst = false;
                    } else {
                        route.addElement(point);
                    }
                }
            }
        }

        return route;
    }

    @Override
    public GArray<GPlace> getStops()
    {
        return stops;
    }

    @Override
    public void moveStop(int oldRank, int newRank)
    {
        // newRank indexes the list after removal: for [A, B, C], moveStop(0, 2) gives [B, C] and
        // then [B, C, A]. Indexes out of range throw from the vector.
        GPlace stop = stops.elementAt(oldRank);
        stops.removeElementAt(oldRank);
        stops.insertElementAt(stop, newRank);
        rebuildDirections();
    }

    @Override
    public void removeStop(GPlace stop)
    {
        stops.removeElement(stop);
        rebuildDirections();
    }

    //  ===================================================
    //
    //  GEventSink Implementation
    //
    //  ===================================================

    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        eventSink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        eventSink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink template)
    {
        eventSink.deriveContext(template);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventInfo, Object extra)
    {
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, eventType, eventInfo, extra);
    }

    @Override
    public Object getContext(long key)
    {
        return eventSink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return eventSink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

}
