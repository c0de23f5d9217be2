package com.briroto.android.api;

import com.briroto.android.core.GLocation;

/**
 * Collects the locations and settings from which getTrack returns a GTrack.
 */
public interface GTrackBuilder
{
    void setSource(int source);
    void setDistance(int distance);
    void addLocation(GLocation location);
    void calculateDistance();
    GTrack getTrack();
}
