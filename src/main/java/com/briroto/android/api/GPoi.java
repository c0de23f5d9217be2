package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * A point of interest.
 */
public interface GPoi
{
    String getId();
    String getName();
    String getLabel();
    GLatLng getLocation();
    /**
     * The postal address as a GAddress, kept apart from the coordinates.
     */
    GAddress getAddress();
    String getProviderId();
    String getExternalId();
}
