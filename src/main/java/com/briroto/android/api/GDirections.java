package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * The result of a directions query.
 */
public interface GDirections extends GEventSink
{
    int getState();
    /**
     * The travel mode that was passed to GDirectionsManager.queryDirections.
     */
    int getTravelMode();
    GLatLng getOrigin();
    GLatLng getDestination();
    GTrack getTrack();
}
