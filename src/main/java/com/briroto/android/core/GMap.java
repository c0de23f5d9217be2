package com.briroto.android.core;

import java.util.Enumeration;

/**
 * A read-only map.
 */
public interface GMap<K, V> extends GCommon
{
    /**
     * The keys present; get returns null for any other key.
     */
    Enumeration<K> keys();

    /**
     * Returns null when the key is not present.
     */
    V get(K key);
}
