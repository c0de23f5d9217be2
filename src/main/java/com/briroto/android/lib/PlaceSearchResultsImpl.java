/*
 * Holds the results of a place search together with the request that produced them, and returns
 * both, as given, through the GPlaceSearchResults getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GArray;

class PlaceSearchResultsImpl implements GPlaceSearchResults
{
    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////

    public PlaceSearchResultsImpl(GArray<GPlaceSearchResult> results, GPlaceSearchRequest origin)
    {
        // Both references are stored as passed in, with no null check, so the getters can return
        // null if the caller supplied null.
        m_results = results;
        m_origin = origin;
    }

    ///////////////////////////////////////////////////////////////////////
    // GPlaceSearchResults Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public GArray<GPlaceSearchResult> getResults()
    {
        return m_results;
    }

    /**
     * Gets the places search request that resulted in these GPlaceSearchResults.
     *
     * @return The request that resulted in these GPlaceSearchResults.
     */
    @Override
    public GPlaceSearchRequest getRequest()
    {
        return m_origin;
    }

    ///////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////

    private GArray<GPlaceSearchResult> m_results;
    private GPlaceSearchRequest m_origin;
}
