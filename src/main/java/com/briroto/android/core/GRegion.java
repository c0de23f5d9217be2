package com.briroto.android.core;

/**
 * A circular region around a center point, identified by its id.
 */
public interface GRegion extends GLatLng, GPersistable, GComparable
{
    /**
     * The region's identity; isEqual compares its content instead.
     */
    String getId();

    /**
     * Radius in meters.
     */
    double getRadius();

    double getAccuracy();
}
