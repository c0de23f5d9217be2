package com.briroto.android.lib;

import com.briroto.android.core.GLocationProfile;

/**
 * Setters for each field of a location profile, from profile number and mode to priority.
 */
public interface GLocationProfilePrivate extends GLocationProfile
{
    void setProfile(int profile);
    void setMode(int mode);
    void setSource(int source);
    void setDistance(double distance);
    void setAccuracy(double accuracy);
    void setFrequency(int frequency);
    void setActivity(int activity);
    void setPriority(int priority);
    void setAutoPauseEnabled(boolean enabled);
    void setSignificantLocationChangeMonitoringEnabled(boolean enabled);
}
