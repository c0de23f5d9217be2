package com.briroto.android.core;

/**
 * Builds a location profile (see CoreFactory.createLocationProfileBuilder).
 */
public interface GLocationProfileBuilder extends GCommon
{
    /**
     * Returns the profile being built, not a copy.
     */
    GLocationProfile getLocationProfile();
}
