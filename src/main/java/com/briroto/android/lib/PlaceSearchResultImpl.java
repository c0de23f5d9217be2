/*
 * Holds one place search result exactly as given to the constructor and returns each value
 * unchanged, except the name, which falls back to a generated label when empty.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class PlaceSearchResultImpl implements GPlaceSearchResult {

    public PlaceSearchResultImpl(GLatLng loc, String name, String fullAddress, String url, GImage icon, GVector<String> phoneNumberTypes, GVector<String> phoneNumbers) {
        m_loc              = loc;
        m_name             = name;
        m_fullAddress      = fullAddress;
        m_url              = url;
        m_icon             = icon;
        m_phoneNumberTypes = phoneNumberTypes;
        m_phoneNumbers     = phoneNumbers;
    }

    @Override
    public String getName() {
        // A null or empty name is replaced on the first call and cached in m_name, so later calls
        // return the same string: with no location it is "no name", otherwise "latitude,
        // longitude", so 37.5 and -122.25 give "37.5, -122.25".
        if (Helpers.isEmpty(m_name)) {
            StringBuilder sb = new StringBuilder(64);
            if (null == m_loc) {
                sb.append("no name");
            } else {
                sb.append(m_loc.getLatitude());
                sb.append(", ");
                sb.append(m_loc.getLongitude());
            }
            m_name = sb.toString();
        }
        return m_name;
    }

    @Override
    public String getAddress() {
        return m_fullAddress;
    }

    @Override
    public GImage getIcon() {
        return m_icon;
    }

    @Override
    public GLatLng getLocation() {
        return m_loc;
    }

    @Override
    public GArray<String> getPhoneNumberTypes() {
        // Both phone vectors are returned as the very GVector objects handed to the constructor,
        // so changes through them show up in this result.
        return m_phoneNumberTypes;
    }

    @Override
    public GArray<String> getPhoneNumbers() {
        return m_phoneNumbers;
    }

    @Override
    public String getUrl () {
        return m_url;
    }

    private GLatLng                 m_loc;
    private String                  m_name;
    private String                  m_fullAddress;
    private String                  m_url;
    private GImage                  m_icon;
    private GVector<String>         m_phoneNumberTypes;
    private GVector<String>         m_phoneNumbers;
}
