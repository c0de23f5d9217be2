package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

/**
 * Internal side of GLocationManager. It is also a location and a proximity listener, so it can be
 * registered as both.
 */
public interface GLocationManagerPrivate extends GLocationManager, GLocationListener, GProximityListener
{
    int getLocationState();
    /**
     * Profiles are read by int index.
     */
    GLocationProfile getProfile(int index);
    boolean areProfilesEnabled();
    boolean isFilteringEnabled();
    void startMonitoring(GRegion region);
    void stopMonitoring(GRegion region);
    void handleGeofence(String id, int type);
    void start(GBrirotoPrivate briroto);
    void startStopLocation(boolean active);
    boolean shouldStartLocationManager(int profile, boolean active);
    GLocationProvider getLocationProvider();
    GProximityProvider getProximityProvider();
    void setProximityProvider(GProximityProvider proximityProvider);
    void stateChanged(int state);
    void locationAccuracyAuthChanged();
    void regionEntered(GRegion region);
    void regionLeft(GRegion region);
    void setActive(boolean active);
    void stop();
    void locationChanged(GLocation location);
    void restartProvider();
    void updateProfile(boolean force);
}
