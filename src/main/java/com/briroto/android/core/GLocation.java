package com.briroto.android.core;

/**
 * A location fix. Fields that the fix lacks hold a marker value (NaN, or -1 for the time and the
 * provider) and the has* methods report whether a field is set.
 */
public interface GLocation extends GLatLng
{
    /**
     * Great-circle distance to dst, in meters.
     */
    float distanceTo(GLatLng dst);

    /**
     * Initial bearing toward dst, in degrees.
     */
    float bearingTo(GLatLng dst);

    /**
     * The time of the fix, in milliseconds (UTC).
     */
    long getTime();
    /**
     * When false, getTime returns -1 instead of a time.
     */
    boolean hasTime();

    /**
     * Altitude in meters.
     */
    float getAltitude();
    /**
     * Each float field holds NaN when its has* method returns false.
     */
    boolean hasAltitude();

    /**
     * Bearing in degrees.
     */
    float getBearing();
    boolean hasBearing();

    /**
     * Speed in meters per second.
     */
    float getSpeed();
    boolean hasSpeed();

    /**
     * Horizontal accuracy radius in meters.
     */
    float getHAccuracy();
    boolean hasHAccuracy();

    /**
     * Altitude accuracy in meters.
     */
    float getVAccuracy();
    boolean hasVAccuracy();

    /**
     * -1 when the fix has no provider; hasProvider reports which.
     */
    int getProvider();
    boolean hasProvider();

    GLocation clone();
}
