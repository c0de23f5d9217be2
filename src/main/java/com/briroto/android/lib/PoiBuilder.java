/*
 * Collects point-of-interest fields into one held GPoiPrivate, which starts empty or as clone() of
 * a given GPoi. The builder hands it out only once label, name and location are all set.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GPoiBuilder;
import com.briroto.android.core.GLatLng;

public class PoiBuilder implements GPoiBuilder
{
    public PoiBuilder(GPoi poi)
    {
        if (null == poi)
        {
            _poiData = new PoiImpl();
        }
        else
        {
            // As with pickup data, a GPoi that is not a GPoiPrivate throws ClassCastException on
            // this cast.
            _poiData = ((GPoiPrivate)poi).clone();
        }
    }

    // Public methods for the GPoiBuilder interface.
    @Override
    public GPoi getPoi()
    {
        // Yields null while any of label, name or location is null; for example, after setName and
        // setLocation but no setLabel, the result is null. Address, external id and provider id
        // are not checked.
        return ((_poiData.getLabel() != null) &&
                (_poiData.getName() != null)  && 
                (_poiData.getLocation() != null)) ? _poiData : null;
    }
    @Override
    public void setAddress(GAddress address)
    {
        _poiData.setAddress(address);
    }
    @Override
    public void setExternalId(String externalId)
    {
        _poiData.setExternalId(externalId);
    }
    @Override
    public void setLabel(String label)
    {
        _poiData.setLabel(label);
    }
    @Override
    public void setLocation(GLatLng location)
    {
        _poiData.setLocation(location);
    }
    @Override
    public void setName(String name)
    {
        _poiData.setName(name);
    }
    @Override
    public void setProviderId(String providerId)
    {
        _poiData.setProviderId(providerId);
    }

    // Private data.
    private GPoiPrivate _poiData;
}
