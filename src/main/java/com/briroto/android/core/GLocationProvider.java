package com.briroto.android.core;

/**
 * A source of location fixes, reported to one GLocationListener while started.
 */
public interface GLocationProvider extends GCommon
{
    void setLocationListener(GLocationListener listener);
    void applyProfile(GLocationProfile profile);
    /**
     * Fixes reach the listener only between start and stop.
     */
    void start();
    void stop();
    boolean isStarted();
    boolean isLocationServicesEnabled();
    int getLocationPermission();
    int getLocationAccuracyAuth();

    /**
     * Returns null when no fix is known.
     */
    GLocation getLastKnownLocation();
}
