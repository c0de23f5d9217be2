package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.rpc.GObjectCache;

/**
 * In-memory object cache keyed by string, with a low-memory hook.
 */
public interface GMemoryCache extends GObjectCache
{
    void cache(String key, GCommon value);
    GCommon extract(String key);
    void onLowMemory();
    void remove(String key);
}
