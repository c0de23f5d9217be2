/*
 * HTTP job that asks the HERE Places autosuggest service for places matching a search term,
 * optionally near a location, and reports the results to a place search engine. onPreProcess
 * builds the URL from app credentials and the request, checkResponse accepts only a 200 with a
 * non-empty body, and onProcessResponse parses the JSON into results. onComplete then reports
 * success when results were built and failure otherwise, while onAbort always reports failure. The
 * job is never retried.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PlaceAutosuggestJob
    extends HttpJob
{
    /**
     * providerData must hold a "data" entry carrying app_id and app_code; if that entry is
     * missing, httpData is null and the getString call throws NullPointerException.
     */
    public PlaceAutosuggestJob(GBrirotoPrivate briroto, GPlaceSearchEnginePrivate engine, GPlaceSearchRequest request, GPrimitive providerData)
    {
        m_engine = engine;
        m_request = request;
        // Get app credentials
        GPrimitive httpData = providerData.get(Helpers.staticString("data"));
        m_appId   = httpData.getString(Helpers.staticString("app_id"));
        m_appCode = httpData.getString(Helpers.staticString("app_code"));
    }

    @Override
    public void onAbort()
    {
        // The base class handles the abort first; the engine is then told the request failed.
        super.onAbort();
        m_engine.failed(m_request);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        // m_results stays null when the request failed, the body was not valid JSON or it had no
        // "results" key. An empty results array still builds a vector and counts as completed with
        // zero results.
        if (m_results != null)
        {
            m_engine.completed(new PlaceSearchResultsImpl(m_results, m_request));
        }
        else
        {
            m_engine.failed(m_request);
        }
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder buffer = new StringBuilder(256);

        // Add in HERE-specific URL
        buffer.append("https://places.api.here.com/places/v1/autosuggest");
        buffer.append("?app_id=");
        buffer.append(m_appId);
        buffer.append("&app_code=");
        buffer.append(m_appCode);

        GLatLng location = m_request.getLocation();
        // The at parameter is sent as "lat,lng" only when the request has a usable location.
        if ((location != null) && location.hasLocation() )
        {
            buffer.append("&at=");
            buffer.append(location.getLatitude());
            buffer.append(',');
            buffer.append(location.getLongitude());
        }

        String query = m_request.getSearchTerm();
        // The term is URL-encoded, and an empty term is left out of the URL entirely.
        if (!Helpers.isEmpty(query))
        {
            buffer.append("&q=");
            buffer.append(Helpers.urlEncode(query));
        }

        String url = buffer.toString();
        _connection.setUrl(url);
    }

    @Override
    public void onProcessResponse()
    {
        if (!isSucceeded())
        {
            // If the request failed, exit.
            return;
        }

        // Unroll the response.
        String response = _connection.getResponseDataString();
        GPrimitive unrolled = JsonSerializer.toPrimitive(response);
        if (unrolled == null)
        {
            // Couldn't unroll response. Exit.
            return;
        }

        // Grab the results
        GPrimitive results = unrolled.get(Helpers.staticString("results"));
        if (results == null)
        {
            // Couldn't find results. Exit.
            return;
        }

        // The vector is sized to the array, but entries without a position are skipped, so it can
        // end up holding fewer results than the array.
        int count = results.size();
        m_results = new GVector<GPlaceSearchResult>(count);
        // Each result's position is read as an array with latitude at index 0 and longitude at
        // index 1.
        for (int ii=0; ii<count; ++ii)
        {
            // Get a HERE value.
            GPrimitive value = results.get(ii);
            // Extract the title (for use in other fields).
            String title = value.getString(Helpers.staticString("title"));

            // Extract location; results without a position are skipped
            GPrimitive position = value.get(Helpers.staticString("position"));
            if (position != null)
            {
                // Create the latitude and longitude.
                double lat = position.getDouble(0);
                double lng = position.getDouble(1);
                LatLng location = new LatLng(lat, lng);

                // Extract the vicinity and convert the delimiter (for a slightly better format).
                String vicinity = value.getString(Helpers.staticString("vicinity"));
                // The vicinity's "<br/>" separators are replaced with ", " so the address reads as
                // a single line.
                if (vicinity != null)
                {
                    vicinity = vicinity.replace("<br/>", ", ");
                }

                // Extract the URL for the place.
                String url = value.getString(Helpers.staticString("href"));

                // Finally create the place search result
                m_results.addElement(
                    new PlaceSearchResultImpl(
                        location,
                        title,
                        vicinity,
                        url,
                        null,
                        null,
                        null));
            }
        }
    }

    @Override
    public int getRetryInterval(int responseCode)
    {
        // Never retry
        return -1;
    }

    @Override
    public boolean checkResponse(int responseCode, int dataSize)
    {
        // Server should return a 200 with a JSON response. All other responses
        // are denoted as failed.
        boolean result = (200 == responseCode)
            && (0 != dataSize);
        return result;
    }

    /**
     * The engine receives exactly one completed or failed call per finished job, made from
     * onComplete or onAbort.
     */
    private GPlaceSearchEnginePrivate m_engine;
    private GPlaceSearchRequest m_request;
    private GVector<GPlaceSearchResult> m_results;
    private String m_appId;
    private String m_appCode;
}
