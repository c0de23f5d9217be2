package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;

public interface GDefinedRouteStorage
{
    void start(GBrirotoPrivate briroto);
    void extract(GDefinedRoute route, String path);
    /**
     * The cache is invalidated per path, the same key that extract takes.
     */
    void invalidateCache(String path);
    void stop();
}
