package com.briroto.android.rpc;

import com.briroto.android.core.GCommon;

/**
 * Keyed cache of objects received over a connection.
 */
public interface GObjectCache
{
    void cache(String key, GCommon value);
    GCommon extract(String key);
}
