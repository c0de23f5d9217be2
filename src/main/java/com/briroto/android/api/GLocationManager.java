package com.briroto.android.api;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;

/**
 * Location updates of the device. It is an event sink for the LOCATION_* bits in
 * BrirotoEvents.
 */
public interface GLocationManager extends GEventSink
{
    GLocation getLocation();
    void setLocationProvider(GLocationProvider locationProvider);
    /**
     * Filtering and profiles are switched separately, each with its own enable call.
     */
    void enableFiltering(boolean filteringEnabled);
    void enableProfiles(boolean enableProfile);
    boolean updateProfile(GLocationProfile profile);
    int startLocation();
    int stopLocation(boolean forceAll);
    GLocationProfile getCurrentProfile();
    int getLocationPermission();
    int getLocationAccuracyAuthorization();
}
