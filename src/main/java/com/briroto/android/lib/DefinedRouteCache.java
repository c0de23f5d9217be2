package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Caches defined routes locally, keyed by their paths, and persists them to storage.
 * Routes that are not cached are fetched and stored once loaded.
 */
class DefinedRouteCache implements GDefinedRouteStorage
{
    private GHashtable<String, GDefinedRoute> routes;
    private SettingsStore storage;
    private GBrirotoPrivate briroto;

    // Private callback type for init requests
    private static class RouteLoadCallback implements PrimitiveFetchJob.FetchListener
    {
        private DefinedRouteCache cache;
        private GDefinedRoute route;

        public RouteLoadCallback(DefinedRouteCache cache,
                                 GDefinedRoute route)
        {
            this.cache = cache;
            this.route = route;
        }

        @Override
        public void onError(String reason)
        {
            cache.notifyLoadFailed(route, reason);
        }

        @Override
        public void onSuccess(GPrimitive response)
        {
            cache.storeRoute(route, response);
        }
    }

    /**
     * Create a new cache of DefinedRoute objects based on their paths
     */
    public DefinedRouteCache()
    {
        routes = new GHashtable<String, GDefinedRoute>();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    
        // Load up stored routes
        storage = new SettingsStore();
        storage.start(briroto, null, Helpers.staticString("defined_routes"));
        load();
    }

    /**
     * Gets a route full of info according to a URL based on a path and passes it back to the requester
     * to update with this info. If the info is already stored, the callback function isn't used and
     * the info is just loaded into the route directly.
     * @param route Route object to store info locally in
     * @param path Path to route with the info
     */
    @Override
    public void extract(GDefinedRoute route, String path)
    {
        // A cache hit copies the stored route straight into the caller's object. A miss fetches
        // asynchronously, and each miss for the same path issues its own fetch.
        if (routes.containsKey(path))
        {
            route.clone(routes.get(path));
        }
        else
        {
            briroto.getJobQueue().addJob(new PrimitiveFetchJob(path,
                         new RouteLoadCallback(Helpers.wrapThis(this), route)));
        }
    }

    /**
     * Adds a new route to the hashtable and writes the result to storage
     * @param route DefinedRoute to store in the local cache
     * @param result The primitive that has the data
     */
    private void storeRoute(GDefinedRoute route, GPrimitive result)
    {
        route.applyGeoJSONData(result);
        // A copy of the caller's route object becomes the cache entry under its own path. Every store
        // rewrites the whole cache to storage.
        DefinedRouteImpl cached = new DefinedRouteImpl(null, null, null);
        cached.clone(route);
        routes.put(route.getPath(), cached);
        save();
    }

    /**
     * Removes a stored route
     *
     * @param path the path of the route to remove
     */
    @Override
    public void invalidateCache(String path)
    {
        if (routes.containsKey(path))
        {
            routes.remove(path);
            // Update the save to remove
            save();
        }
    }

    /**
     * This loads all the cached routes into the hashtable out of storage
     */
    private void load()
    {
        // Load the all of the routes and save them to hashtable
        GPrimitive result = storage.load();
        if (null == result)
        {
            return;
        }
        GArray<GPrimitive> all_routes = result.getArray();
        int N = all_routes.length();
        for (int i = 0; i < N; i++)
        {
            // Create the route out of the loaded data and store it
            GPrimitive route_json = all_routes.at(i);
            // Routes are rebuilt purely from stored data, with the constructor arguments left
            // null, and keyed by their decoded path.
            DefinedRouteImpl route = new DefinedRouteImpl(null, null, null);
            route.decode(route_json);
            // Store in hashtable
            routes.put(route.getPath(), route);
        }
    }

    /**
     * This saves all the changes the cache requires to disk
     */
    private void save()
    {
        // Convert all the routes to primitives to save at once
        GPrimitive result = new Primitive(1);
        // Stored as one array with one encoded object per route; the entry order follows the
        // hashtable's enumeration.
        for (Enumeration<String> path_it = routes.keys(); path_it.hasMoreElements();)
        {
            String path = path_it.nextElement();
            GDefinedRoute route = routes.get(path);
            GPrimitive route_prim = new Primitive(2);
            route.encode(route_prim, 0);

            result.put(route_prim);
        }

        // Store in the storage
        storage.save(result);
    }

    /**
     * Called when loading a route fails; notifies the route.
     * @param route Route passed to request
     * @param reason Error from request
     */
    private void notifyLoadFailed(GDefinedRoute route, String reason)
    {
        route.onLoadFailed();
    }

    @Override
    public void stop()
    {
        // Saves before stopping storage; storage is null afterwards, so extract and save must not
        // be called until start runs again.
        save();
        storage.stop();
        storage = null;
        briroto = null;
    }
}
