package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * Collects the fields of a GPoi, which getPoi returns.
 */
public interface GPoiBuilder
{
    void setName(String name);
    void setLabel(String label);
    void setLocation(GLatLng location);
    void setAddress(GAddress address);
    void setProviderId(String providerId);
    void setExternalId(String externalId);
    GPoi getPoi();
}
