package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GLatLng;

/**
 * Internal search engine: search returns the request, and that request ends in completed or
 * failed.
 */
public interface GPlaceSearchEnginePrivate extends GPlaceSearchEngine
{
    void completed(GPlaceSearchResults results);
    void failed(GPlaceSearchRequest request);
    GPlaceSearchRequest search(String term, GLatLng location, Object context);
    void start(GBrirotoPrivate briroto);
    void stop();
}
