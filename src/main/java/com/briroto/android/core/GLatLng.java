package com.briroto.android.core;

/**
 * A point given by latitude and longitude in degrees. An unset point holds NaN coordinates.
 */
public interface GLatLng extends GCommon
{
    /**
     * NaN while the point is unset; check hasLocation before use.
     */
    double getLatitude();
    double getLongitude();

    /**
     * The coordinates in millionths of a degree, truncated toward zero.
     */
    int getLatitudeE6();
    /**
     * Same scaling as latitude: 2.5 degrees gives 2500000, -0.0000019 gives -1.
     */
    int getLongitudeE6();

    /**
     * Returns false when the coordinates are unset or out of range.
     */
    boolean hasLocation();
}
