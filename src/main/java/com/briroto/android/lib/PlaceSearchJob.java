/*
 * Runs one place search over HTTP and reports the result to the search engine. onPreProcess()
 * builds the URL from the base URL and the optional locale, location and search term, and applies
 * the access token captured at construction. onProcessResponse() fills m_results only when the
 * request succeeded and the result, response and items fields check out; onComplete() then calls
 * completed with those results or failed when m_results is still null, and onAbort() calls failed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PlaceSearchJob extends HttpJob
{
    private GPlaceSearchRequest                 m_searchRequest;
    private GPlaceSearchEnginePrivate           m_searchEngine;
    private GImageCache                         m_imageCache;
    private GVector<GPlaceSearchResult>         m_results;
    private String                              m_locale;
    private String                              m_accessToken;
    private String                              m_baseUrl;

    public PlaceSearchJob(GBrirotoPrivate briroto, GPlaceSearchEnginePrivate searchEngine, GPlaceSearchRequest searchRequest, String locale)
    {
        m_searchEngine = searchEngine;
        m_searchRequest = searchRequest;
        m_locale = locale;
        m_imageCache = briroto.getImageCache();

        m_baseUrl = briroto.getBaseUrl();
        // The token is read once here, so a token that changes afterwards is not seen by this job.
        m_accessToken = briroto.getServerPost().getAccessToken();
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder url = new StringBuilder(256);
        url.append("https://");
        url.append(m_baseUrl);
        url.append("/v2/places/search");

        // first records whether '?' has been written; for example locale en with search term pizza
        // gives /v2/places/search?locale=en&query=pizza, and the term alone gives ?query=pizza.
        boolean first = true;
        if (!Helpers.isEmpty(m_locale))
        {
            url.append('?');
            url.append("locale=");
            url.append(m_locale);
            first = false;
        }

        GLatLng location = m_searchRequest.getLocation();
        if ((null != location) && location.hasLocation())
        {
            if (first)
            {
                url.append('?');
            }
            else
            {
                url.append('&');
            }

            url.append("location=");
            // Coordinates use Java's double text, for example location=51.5,-0.12.
            url.append(location.getLatitude());
            url.append(',');
            url.append(location.getLongitude());
            first = false;
        }

        String searchTerm = m_searchRequest.getSearchTerm();
        if (!Helpers.isEmpty(searchTerm))
        {
            if (first)
            {
                url.append('?');
            }
            else
            {
                url.append('&');
            }

            url.append("query=");
            // Only the search term is URL-encoded; locale and coordinates are appended as they
            // are.
            url.append(Helpers.urlEncode(searchTerm));
        }

        _connection.setUrl(url.toString());
        setAuthorization(m_accessToken);
    }

    @Override
    public boolean checkResponse(int httpResponseCode, int contentLength)
    {
        // Only a length of 0 is rejected, so a length of -1 passes with status 200.
        return (200 == httpResponseCode) && (contentLength != 0);
    }

    @Override
    public int getRetryInterval(int retryCount)
    {
        return -1;
    }

    @Override
    public void onProcessResponse()
    {
        // Each early return below leaves m_results null, which onComplete() reports as a failed
        // search.
        if (!isSucceeded())
        {
            return;
        }

        // deserialize the json data
        GPrimitive response = JsonSerializer.toPrimitive(_connection.getResponseDataString());
        if (null == response)
        {
            return;
        }

        // verify the result
        String result = response.getString(Helpers.staticString("result"));
        if (Helpers.isEmpty(result) || !result.equals("ok"))
        {
            return;
        }

        GPrimitive main = response.get(Helpers.staticString("response"));
        if (null == main)
        {
            return;
        }

        GPrimitive items = main.get(Helpers.staticString("items"));
        if (null == items)
        {
            return;
        }

        int size = items.size();
        // An empty items array still yields a non-null, empty vector, which onComplete() reports
        // as a completed search with no results.
        m_results = new GVector<GPlaceSearchResult>(size);

        for (int ii = 0; ii < size; ++ii)
        {
            final GPrimitive resultPrimitive = items.get(ii);
            final double latitude = resultPrimitive.getDouble(Helpers.staticString("lat"));
            final double longitude = resultPrimitive.getDouble(Helpers.staticString("lng"));
            final LatLng latLng = new LatLng(latitude, longitude);

            final String name = resultPrimitive.getString(Helpers.staticString("name"));
            final String address = resultPrimitive.getString(Helpers.staticString("address"));
            final String shortUrl = resultPrimitive.getString(Helpers.staticString("url"));
            final String iconUrl = resultPrimitive.getString(Helpers.staticString("icon"));

            GVector<String> phoneTypes = null;
            GVector<String> phoneNumbers = null;

            GPrimitive phoneNumberResults = resultPrimitive.get(Helpers.staticString("phone_numbers"));
            // Both phone vectors stay null when the array is missing or empty; otherwise they are
            // filled in step, so index i of one pairs with index i of the other.
            if (null != phoneNumberResults)
            {
                int count = phoneNumberResults.size();
                if (count > 0)
                {
                    phoneTypes = new GVector<String>(count);
                    phoneNumbers = new GVector<String>(count);

                    for (int jj = 0; jj < count; ++jj)
                    {
                        GPrimitive phoneArray = phoneNumberResults.get(jj);
                        phoneTypes.addElement(phoneArray.getString(Helpers.staticString("type")));
                        phoneNumbers.addElement(phoneArray.getString(Helpers.staticString("number")));
                    }
                }
            }

            final GImagePrivate image = new ImageImpl(iconUrl, null);
            image.attachCache(m_imageCache);

            GPlaceSearchResult searchResult = new PlaceSearchResultImpl(latLng, name, address, shortUrl, image, phoneTypes, phoneNumbers);

            m_results.addElement(searchResult);
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        if (null != m_results)
        {
            m_searchEngine.completed(new PlaceSearchResultsImpl(m_results, m_searchRequest));
        }
        else
        {
            m_searchEngine.failed(m_searchRequest);
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        // An abort reports failure whether or not any results were parsed.
        m_searchEngine.failed(m_searchRequest);
    }
}
