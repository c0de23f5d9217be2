package com.briroto.android.core;

/**
 * A set of location tracking settings.
 */
public interface GLocationProfile extends GComparable
{
    /**
     * The profile id: 0 background, 1 foreground, 2 not viewing, 3 viewing; -1 when unset.
     */
    int getProfile();
    /**
     * A provider takes these settings as a whole through GLocationProvider.applyProfile.
     */
    int getMode();
    int getSource();

    /**
     * Distance filter, in meters.
     */
    double getDistance();

    /**
     * Accuracy, in meters.
     */
    double getAccuracy();

    /**
     * Update interval, in milliseconds.
     */
    int getFrequency();
    int getActivity();
    int getPriority();
    boolean isAutoPauseEnabled();
    boolean isSignificantLocationChangeMonitoringEnabled();
}
