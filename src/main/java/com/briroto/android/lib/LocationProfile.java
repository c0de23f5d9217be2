/*
 * Holds a set of location-tracking settings as plain fields, read and written through paired
 * accessors, and stringToEnum turns one of four state names into an integer from 0 to 3. isEqual
 * compares every setting except _profile, so two profiles with different _profile values but
 * identical settings count as equal.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public class LocationProfile implements GLocationProfilePrivate
{
    /**
     * Maps viewing to 3, not_viewing to 2, foreground to 1 and background to 0, and any other
     * string to -1. Matching is exact and case-sensitive, and a null type throws
     * NullPointerException at the first equals call.
     */
    public static int stringToEnum(String type)
    {
        if(type.equals("viewing"))
            return 3;
        else if(type.equals("not_viewing"))
            return 2;
        else if(type.equals("foreground"))
            return 1;
        else if(type.equals("background"))
            return 0;
        return -1;
    }

    public LocationProfile()
    {
        _profile = -1;
        _mode = 0;
        _source = 3;
        _distance = 0.0f;
        _accuracy = 0.0f;
        _frequency = 0;
        _activity = 0;
        _priority = 0;
        _autoPauseEnabled = false;
        _significantLocationChangeMonitoringEnabled = false;
    }

    /**************************************************************************
     * GLocationProfile
     **************************************************************************/

    @Override
    public int getProfile()
    {
        return _profile;
    }

    @Override
    public int getMode()
    {
        return _mode;
    }

    @Override
    public int getSource()
    {
        return _source;
    }

    @Override
    public double getDistance()
    {
        return _distance;
    }

    @Override
    public double getAccuracy()
    {
        return _accuracy;
    }

    @Override
    public int getFrequency()
    {
        return _frequency;
    }

    @Override
    public int getActivity()
    {
        return _activity;
    }

    @Override
    public int getPriority()
    {
        return _priority;
    }

    @Override
    public boolean isAutoPauseEnabled()
    {
        return _autoPauseEnabled;
    }

    @Override
    public boolean isSignificantLocationChangeMonitoringEnabled()
    {
        return _significantLocationChangeMonitoringEnabled;
    }

    /**************************************************************************
     * GLocationProfilePrivate
     **************************************************************************/

    @Override
    public void setProfile(int profile)
    {
        _profile = profile;
    }

    @Override
    public void setMode(int mode)
    {
        _mode = mode;
    }

    @Override
    public void setSource(int source)
    {
        _source = source;
    }

    @Override
    public void setDistance(double distance)
    {
        _distance = distance;
    }

    @Override
    public void setAccuracy(double accuracy)
    {
        _accuracy = accuracy;
    }

    @Override
    public void setFrequency(int frequency)
    {
        _frequency = frequency;
    }

    @Override
    public void setActivity(int activity)
    {
        _activity = activity;
    }

    @Override
    public void setPriority(int priority)
    {
        _priority = priority;
    }

    @Override
    public void setAutoPauseEnabled(boolean enabled)
    {
        _autoPauseEnabled = enabled;
    }

    @Override
    public void setSignificantLocationChangeMonitoringEnabled(boolean enabled)
    {
        _significantLocationChangeMonitoringEnabled = enabled;
    }

    @Override
    public boolean isEqual(GCommon other)
    {
        // other must be a LocationProfile: any other type throws ClassCastException at this cast,
        // and null throws NullPointerException at the first getter. Distance and accuracy are
        // compared with ==, so values that differ only by rounding are unequal.
        LocationProfile otherProfile = (LocationProfile)other;
        return (otherProfile.getMode() == _mode &&
                otherProfile.getSource() == _source &&
                otherProfile.getDistance() == _distance &&
                otherProfile.getAccuracy() == _accuracy &&
                otherProfile.getFrequency() == _frequency &&
                otherProfile.getActivity() == _activity &&
                otherProfile.getPriority() == _priority &&
                otherProfile.isAutoPauseEnabled() == _autoPauseEnabled &&
                otherProfile.isSignificantLocationChangeMonitoringEnabled() == _significantLocationChangeMonitoringEnabled);
    }

    /**************************************************************************
     * Members
     **************************************************************************/

    private int _profile;
    /**
     * None of the setters check ranges, so each field holds whatever value was last passed in.
     */
    private int _mode;
    private int _source;
    private double _distance;
    private double _accuracy;
    private int _frequency;
    private int _activity;
    private int _priority;
    private boolean _autoPauseEnabled;
    private boolean _significantLocationChangeMonitoringEnabled;
}
