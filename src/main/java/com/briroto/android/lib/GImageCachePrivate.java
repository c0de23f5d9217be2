package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Internal image cache exposing its job queue and memory cache; both cache and saveToCache have an
 * eternal flag.
 */
public interface GImageCachePrivate extends GImageCache
{
    boolean cache(GImage image, String uri, boolean eternal);
    boolean extractFromCache(String uri, GDrawablePrivate drawable);
    void removeFromCache(String uri);
    boolean saveToCache(String uri, GDrawablePrivate drawable);
    boolean saveToCache(String uri, GDrawablePrivate drawable, boolean eternal);
    GJobQueue getJobQueue();
    GMemoryCache getMemoryCache();
    void onLowMemory();
    void saveIndex();
    void setActive(boolean active);
    void start(GBrirotoPrivate briroto);
    void stop();
}
