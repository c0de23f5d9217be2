package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * State runs 0 idle, 1 loading, 2 data applied, 3 load failed.
 */
class DefinedRouteImpl implements GDefinedRoute
{
    public DefinedRouteImpl(String name, String url, GBrirotoPrivate briroto)
    {
        m_name   = name;
        m_path   = url;
        m_briroto = briroto;
        m_state  = 0;
    }

    //=========================================================================
    // Methods from GDefinedRoute
    //=========================================================================

    @Override
    public void applyGeoJSONData(GPrimitive data)
    {
        // Extract the route and places from the GeoJSON blob. If there's
        // something valid, store it in this object. Otherwise leave the
        // fields unchanged.
        RouteData routeData = new GeoJsonRoute();
        routeData.fromPrimitive(data);

        GArray<GLocation> routeArray = routeData.getRoute();
        if (routeArray != null) {
            // Arrays are cloned so later changes to the parsed data do not leak into this route.
            m_route = routeArray.clone();
        }

        GArray<GPlace> placesArray = routeData.getPlaces();
        if (placesArray != null) {
            m_places = placesArray.clone();
        }

        // Update our state
        m_state = 2;
    }

    @Override
    public void clone(GDefinedRoute other)
    {
        m_name   = other.getName();
        m_path   = other.getPath();
        m_state  = other.getState();
        // Unlike applyGeoJSONData, these arrays are shared with the other route, not cloned.
        m_route  = other.getRoute();
        m_places = other.getPlaces();
    }

    @Override
    public void decode(GPrimitive route)
    {
        m_name = route.getString(Helpers.staticString(NAME));
        m_path = route.getString(Helpers.staticString(PATH));

        GPrimitive data = route.get(Helpers.staticString(GEOJSON));
        // A missing geoJSON entry is passed through as is, so the parser must accept it.
        applyGeoJSONData(data);
    }

    @Override
    public void encode(GPrimitive route, int format)
    {
        // Empty names and paths are left out instead of stored as blank keys.
        if (!Helpers.isEmpty(m_name)) {
            route.put(Helpers.staticString(NAME), m_name);
        }
        if (!Helpers.isEmpty(m_path)) {
            route.put(Helpers.staticString(PATH), m_path);
        }

        // Store the route and places as a GeoJSON blob
        RouteData routeData = new GeoJsonRoute();
        routeData.setPlaces(m_places);
        routeData.setRoute(m_route);
        GPrimitive data = routeData.toPrimitive();

        route.put(Helpers.staticString(GEOJSON), data);
    }

    @Override
    public void invalidateCache()
    {
        // Need access to the storage
        if (m_briroto == null) {
            return;
        }
        GDefinedRouteStorage drs = ((GGroupManagerPrivate)m_briroto.getGroupManager()).getDefinedRouteStorage();
        if (drs == null) {
            return;
        }

        // No path means nothing cached
        if (Helpers.isEmpty(m_path)) {
            return;
        }

        // Drop the cached contents for this path
        drs.invalidateCache(m_path);
    }

    @Override
    public void load()
    {
        // Need access to the storage
        if (m_briroto == null) {
            return;
        }
        GDefinedRouteStorage drs = ((GGroupManagerPrivate)m_briroto.getGroupManager()).getDefinedRouteStorage();
        if (drs == null) {
            return;
        }

        // No path means nothing to load
        if (Helpers.isEmpty(m_path)) {
            return;
        }

        // Show that we're pending a response
        m_state = 1;

        // Ask the storage to load this route's contents
        drs.extract(Helpers.wrapThis(this), m_path);
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String getPath()
    {
        return m_path;
    }

    @Override
    public GArray<GPlace> getPlaces()
    {
        return m_places;
    }

    @Override
    public GArray<GLocation> getRoute()
    {
        return m_route;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    //=========================================================================
    // Methods from GDefinedRouteListener
    //=========================================================================

    @Override
    public void onLoadFailed()
    {
        // The load failed, update our state to show this
        m_state = 3;
    }

    //=========================================================================
    // Internal members
    //=========================================================================

    private String m_name;
    private String m_path;
    private GArray<GLocation> m_route;
    private GArray<GPlace> m_places;

    private GBrirotoPrivate m_briroto;
    private int m_state;

    private final static String NAME = "name";
    private final static String PATH = "path";
    private final static String GEOJSON = "geoJSON";
}
