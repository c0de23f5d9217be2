package com.briroto.android.core;

/**
 * A stored primitive value (one file).
 */
public interface GStorageUnit extends GCommon
{
    /**
     * Returns null when nothing is stored.
     */
    GPrimitive load();
    void save(GPrimitive data);
    /**
     * Deletes what is stored, after which load returns null.
     */
    void remove();
}
