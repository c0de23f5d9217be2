package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GMemoryCache
{
    void cache(String key, GCommon value);
    GCommon extract(String key);
    void onLowMemory();
    void remove(String key);
}
