package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GLatLng;

/**
 * Setters behind GPoi, plus merge; clone returns this private type.
 */
public interface GPoiPrivate extends GPoi
{
    void merge(GPoi poi);
    void setAddress(GAddress address);
    void setExternalId(String externalId);
    void setId(String id);
    void setLabel(String label);
    void setLocation(GLatLng location);
    void setName(String name);
    void setProviderId(String providerId);
    GPoiPrivate clone();
}
