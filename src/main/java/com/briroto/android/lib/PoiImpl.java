/*
 * Holds a point of interest: an id, a coordinate, an address, a name, a label, and a provider id
 * with an external id. Besides plain getters and setters it offers merge, which takes content from
 * another point, and clone, which builds a new PoiImpl from this one. Both copy every field except
 * id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GLatLng;

class PoiImpl implements GPoiPrivate
{
    //  ===================================================
    //
    //  Private Members
    //
    //  ===================================================

    private String                       id;
    private GLatLng                      location;
    private GAddress                     address;
    private String                       name;
    private String                       label;
    private String                       providerId;
    private String                       externalId;

    //  ===================================================
    //
    //  Internal GPoiPrivate Implementation
    //
    //  ===================================================

    @Override
    public void merge(GPoi poi)
    {
        // Each field is overwritten, with null as well, so after merging this object keeps its own
        // id and otherwise matches poi.
        location = poi.getLocation();
        address = poi.getAddress();
        name = poi.getName();
        label = poi.getLabel();
        providerId = poi.getProviderId();
        externalId = poi.getExternalId();
    }

    @Override
    public GPoiPrivate clone()
    {
        // The copy is shallow: the GLatLng and GAddress objects are shared with this one. Because
        // id is not set, the clone's id is null.
        PoiImpl clone = new PoiImpl();
        clone.setLocation(location);
        clone.setAddress(address);
        clone.setName(name);
        clone.setLabel(label);
        clone.setProviderId(providerId);
        clone.setExternalId(externalId);
        return clone;
    }

    /**
     * All fields start as null until they are set or merged.
     */
    public PoiImpl()
    {
    }

    //  ===================================================
    //
    //  GPoi Implementation
    //
    //  ===================================================

    @Override
    public GAddress getAddress()
    {
        return address;
    }

    @Override
    public String getExternalId()
    {
        return externalId;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public GLatLng getLocation()
    {
        return location;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getProviderId()
    {
        return providerId;
    }

    //  ===================================================
    //
    //  Setters
    //
    //  ===================================================

    @Override
    public void setAddress(GAddress address)
    {
        this.address = address;
    }

    @Override
    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    @Override
    public void setId(String id)
    {
        // The only place a point gets its id, since merge and clone leave id untouched.
        this.id = id;
    }

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public void setLocation(GLatLng location)
    {
        this.location = location;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setProviderId(String providerId)
    {
        this.providerId = providerId;
    }
}
