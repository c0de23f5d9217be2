package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The results of one search, together with the request that produced them.
 */
public interface GPlaceSearchResults extends GCommon
{
    GPlaceSearchRequest getRequest();
    GArray<GPlaceSearchResult> getResults();
}
