/*
 * Builds a GTrack by forwarding each setting and each added location to a LocationTrack created in
 * the constructor. getTrack returns that same instance, so later calls still change the returned
 * track.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.core.GLocation;

class TrackBuilderImpl implements GTrackBuilder
{
    public TrackBuilderImpl()
    {
        _track = new LocationTrack();
    }

    @Override
    public void setSource(int source)
    {
        _track.setSource(source);
    }

    @Override
    public void setDistance(int distance)
    {
        _track.setDistance(distance);
    }

    @Override
    public void calculateDistance()
    {
        _track.calculateDistance();
    }

    @Override
    public void addLocation(GLocation loc)
    {
        // Locations are passed to addCore one per call, in call order.
        _track.addCore(loc);
    }

    @Override
    public GTrack getTrack()
    {
        return _track;
    }

    private GTrackPrivate _track;
}
