/*
 * Asks a routing service for a route between the request's origin and destination, then reports
 * the result back to that request. onPreProcess builds the query URL from the host, the request's
 * points and travel mode, and the provider taken from the server info, and sets authorization on
 * the connection. onProcessResponse parses the JSON body into the m_success, m_routeNotFound,
 * m_time and m_pts fields. onComplete reads those fields and calls exactly one of set,
 * noRouteFound or failed on the request, and onAbort calls failed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class DirectionsRequestJob extends HttpJob
{
    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////

    public DirectionsRequestJob(String host, GPrimitive info, String auth, GDirectionsPrivate request)
    {
        m_host = host;
        m_auth = auth;
        m_request = request;

        m_time = 0;
        m_success = false;
        m_routeNotFound = false;

        // The provider comes from the "data" object of the server info; if there is none,
        // m_provider stays unset and onPreProcess adds no provider parameter.
        GPrimitive serverInfo = info.get(Helpers.staticString("data"));
        if (null != serverInfo)
        {
            m_provider = serverInfo.getString(Helpers.staticString("provider"));
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////

    private void parseResponse(GPrimitive response)
    {
        if (null == response)
        {
            return;
        }

        String result = response.getString(Helpers.staticString("result"));
        // The mode matters here only for deciding whether a failure means "no route".
        int mode = m_request.getTravelMode();

        // Check for a special type of failure result
        // These usually mean that no route could be found to that location.
        if (!Helpers.isEmpty(result) && result.equals("failure") && (1 != mode) && (0 != mode))
        {
            GPrimitive meta = response.get(Helpers.staticString("meta"));
            if (null != meta)
            {
                String error = meta.getString(Helpers.staticString("error"));
                // Only the errors "no_route" and "external_error" count as no route; any other
                // error stays a general failure.
                if (!Helpers.isEmpty(error) && (error.equals("no_route") || error.equals("external_error")))
                {
                    m_routeNotFound = true;
                    return;
                }
            }
        }

        // Verify successful response
        if (!Helpers.isEmpty(result) && result.equals("ok"))
        {
            GPrimitive resultData = response.get(Helpers.staticString("response"));
            if (null == resultData)
            {
                return;
            }

            GPrimitive summary = resultData.get(Helpers.staticString("summary"));
            if (null == summary)
            {
                return;
            }

            // Success!
            m_success = true;

            // The distance is read as a long and narrowed to int before it is stored on the track.
            int distance = (int)summary.getLong(Helpers.staticString("distance"));
            // A traffic-aware time is preferred when present; otherwise the plain travel time is
            // used.
            if (summary.hasKey(Helpers.staticString("traffic_time")))
            {
                m_time = summary.getLong(Helpers.staticString("traffic_time"));
            }
            else
            {
                m_time = summary.getLong(Helpers.staticString("travel_time"));
            }

            GPrimitive line = resultData.get(Helpers.staticString("line"));
            // If there is no "line" object, m_pts stays null but the job still counts as a
            // success, so set receives a null track.
            if (null != line)
            {
                // Extract important information
                String points = line.getString(Helpers.staticString("points"));
                // The points string is decoded into a track, which is then cast so its source and
                // distance can be set.
                m_pts = TrackCodec.parseTrack(points);
                GTrackPrivate track = (GTrackPrivate)m_pts;
                track.setSource(4);
                track.setDistance(distance);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // HttpJob Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onAbort()
    {
        // The base abort runs first, then the request is told it failed, so an aborted request is
        // never left waiting.
        super.onAbort();
        m_request.failed();
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Check to see how we finished
        if (m_success)
        {
            // The request's own request time is passed back unchanged, together with the parsed
            // time and track.
            m_request.set(m_request.getRequestTime(), m_time, m_pts);
        }
        else if (m_routeNotFound)
        {
            // Special error case to handle a failed route.  In this case
            // the request still finished and we need to inform the user that
            // there is no route.
            m_request.noRouteFound();
        }
        else
        {
            // Server returned some sort of error or we couldn't reach the server
            m_request.failed();
        }
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder url = new StringBuilder(256);

        url.append("https://").append(m_host).append("/v2/maps/route");

        // Start location
        GLatLng start = m_request.getOrigin();
        url.append("?start=").append(start.getLatitude());
        url.append(',').append(start.getLongitude());

        // Dest location
        GLatLng dest = m_request.getDestination();
        url.append("&end=").append(dest.getLatitude());
        url.append(',').append(dest.getLongitude());

        // Check for provider
        if (!Helpers.isEmpty(m_provider))
        {
            url.append("&provider=").append(m_provider);
        }

        // Which travel mode do they want?
        url.append("&travel_mode=");
        int mode = m_request.getTravelMode();
        // Modes 1, 2, 3 and 5 map to drive, cycle, walk and transit; any other value, including 0
        // and 4, sends drive.
        switch (mode)
        {
            case 1:
            {
                url.append("drive");
                break;
            }

            case 2:
            {
                url.append("cycle");
                break;
            }

            case 3:
            {
                url.append("walk");
                break;
            }

            case 5:
            {
                url.append("transit");
                break;
            }

            default:
            {
                url.append("drive");
                break;
            }
        }

        // The URL and authorization are set on the shared connection before it is sent.
        _connection.setUrl(url.toString());
        HttpJob.setAuthorization(_connection, m_auth);
    }

    @Override
    public void onProcessResponse()
    {
        // Make sure all is well
        if (!isSucceeded())
        {
            // On an unsuccessful request nothing is parsed, so both flags stay false and
            // onComplete reports failure.
            return;
        }

        String response = _connection.getResponseDataString();
        if (Helpers.isEmpty(response))
        {
            return;
        }

        // Serialize the data
        GPrimitive responseInfo = JsonSerializer.toPrimitive(response);

        // Parse out our response data
        parseResponse(responseInfo);
    }

    @Override
    public int getRetryInterval(int retryCount)
    {
        return -1;
    }

    @Override
    public boolean checkResponse(int code, int size)
    {
        // Only status 200 with a non-empty body is accepted; a 200 with size 0 is rejected.
        return ((200 == code) && (0 != size));
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////

    private String m_host;
    private String m_auth;
    private String m_provider;

    private GDirectionsPrivate m_request;

    /**
     * Travel time from the summary, taken from traffic_time or travel_time.
     */
    private long m_time;
    private boolean m_success;
    /**
     * Set only on the no-route failure path; onComplete checks m_success before it.
     */
    private boolean m_routeNotFound;
    private GTrack m_pts;
}
