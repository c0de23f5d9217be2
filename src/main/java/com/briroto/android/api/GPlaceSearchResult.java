package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;

/**
 * One place found by a search, with its contact details.
 */
public interface GPlaceSearchResult
{
    String getName();
    String getAddress();
    GLatLng getLocation();
    GImage getIcon();
    String getUrl();
    GArray<String> getPhoneNumbers();
    /**
     * The type of each entry of getPhoneNumbers, at the same index.
     */
    GArray<String> getPhoneNumberTypes();
}
