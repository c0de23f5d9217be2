package com.briroto.android.hal;

import com.briroto.android.core.GMap;

import java.util.Hashtable;

/**
 * A synchronized hash table that callers fill as a Hashtable and hand out as a GMap.
 */
public class GHashtable<K, V> extends Hashtable<K, V> implements GMap<K, V>
{
    /**
     * Hashtable allows no null keys or values; putting a null throws NullPointerException.
     */
    private static final long serialVersionUID = 1L;

    public GHashtable()
    {
        super();
    }

    public GHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }
}
