package com.briroto.android.lib;

import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProfileBuilder;

/**
 * Builds a location profile for one profile id; getLocationProfile returns the live object.
 */
public class LocationProfileBuilder implements GLocationProfileBuilder
{
    /**
     * options is the profile id (0 background, 1 foreground, 2 not viewing, 3 viewing, as
     * LocationProfile.stringToEnum gives); no caller fixes its meaning, so this reading is a choice.
     */
    public LocationProfileBuilder(int options)
    {
        _profile = new LocationProfile();
        _profile.setProfile(options);
    }

    @Override
    public GLocationProfile getLocationProfile()
    {
        // The same instance is returned on every call, so changes made through one caller are seen
        // by all later callers.
        return _profile;
    }

    private LocationProfile _profile;
}
