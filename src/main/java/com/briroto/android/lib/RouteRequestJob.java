/*
 * Fetches one driving or walking route between the origin and destination of a directions object
 * and stores the result back into that object. onPreProcess builds the request URL from the app
 * credentials and travel mode, and onProcessResponse parses the JSON reply into a track and an
 * ETA. onComplete then calls set when a track was built and failed otherwise, and onAbort always
 * calls failed. The enterprise flag, read from the constructor's JSON, selects both the endpoint
 * and the capitalised key names used when parsing.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Vector;

class RouteRequestJob extends HttpJob
{
    /**
     * Expects json to hold a "data" object with enterprise, app_id and app_code; the ETA starts at
     * 0 until a reply is parsed.
     */
    public RouteRequestJob(GPrimitive json, GDirectionsPrivate directions)
    {
        m_directions = directions;
        m_etaDuration = 0;

        GPrimitive dataJson = json.get(Helpers.staticString("data"));

        m_enterprise = dataJson.getBool(Helpers.staticString("enterprise"));
        m_appId = dataJson.getString(Helpers.staticString("app_id"));
        m_appCode = dataJson.getString(Helpers.staticString("app_code"));
    }

    private void parseRoute(GPrimitive json)
    {
        if (null == json)
        {
            return;
        }

        // The two endpoints name the same fields with different casing, for example "route" versus
        // "Route", so every key is chosen by the flag.
        String keyResponse = Helpers.staticString((!m_enterprise) ? "response" : "Response");
        String keyRoute = Helpers.staticString((!m_enterprise) ? "route" : "Route");
        String keySummary = Helpers.staticString((!m_enterprise) ? "summary" : "Summary");
        String keyDistance = Helpers.staticString((!m_enterprise) ? "distance" : "Distance");
        String keyBaseTime = Helpers.staticString((!m_enterprise) ? "baseTime" : "BaseTime");
        String keyTrafficTime = Helpers.staticString((!m_enterprise) ? "trafficTime" : "TrafficTime");
        String keyShape = Helpers.staticString((!m_enterprise) ? "shape" : "Shape");

        GPrimitive jsonResponse = json.get(keyResponse);
        if (null == jsonResponse)
        {
            return;
        }

        GPrimitive jsonRoutes = jsonResponse.get(keyRoute);
        if (null == jsonRoutes)
        {
            return;
        }

        // Get the first result.
        int numResults = jsonRoutes.size();
        // An empty route list returns without building a track, so onComplete reports failure.
        if (0 == numResults)
        {
            return;
        }

        GPrimitive jsonRoute = jsonRoutes.get(0);

        GPrimitive jsonSummary = jsonRoute.get(keySummary);
        if (null == jsonSummary)
        {
            return;
        }

        // The distance is cast to int, so values above the int range would wrap.
        int distance = (int) jsonSummary.getLong(keyDistance);
        // Traffic time is preferred over base time when present, and seconds become milliseconds;
        // for example, trafficTime 600 gives 600000.
        m_etaDuration = ((jsonSummary.hasKey(keyTrafficTime)) ? jsonSummary.getLong(keyTrafficTime) : jsonSummary.getLong(keyBaseTime)) * 1000;

        GPrimitive jsonShape = jsonRoute.get(keyShape);
        if (null != jsonShape)
        {
            m_track = new LocationTrack(3);
            int size = jsonShape.size();

            for (int i = 0; i < size; ++i)
            {
                String latlng = jsonShape.getString(i);
                Vector params = Helpers.split(latlng, ",");
                // Each shape entry is a "lat,lng" string; for example, "52.5,13.4" gives 52.5 and
                // 13.4, and entries with fewer than two parts are skipped.
                if ((params != null) && (params.size() >= 2))
                {
                    double lat = Helpers.toDouble((String) params.elementAt(0));
                    double lng = Helpers.toDouble((String) params.elementAt(1));

                    // Only latitude and longitude are known for shape points; the other fields are
                    // NaN.
                    Location loc = new Location(0, lat, lng, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
                    m_track.addCore(loc);
                }
            }

            // The track and distance exist only when a shape is present; a reply with a summary
            // but no shape still ends in failure.
            m_track.setDistance(distance);
        }
    }

    //-----------------------------------------------------------------------
    // HttpConnection callback
    //-----------------------------------------------------------------------

    @Override
    public boolean checkResponse(int statusCode, int responseSize)
    {
        // Any non-200 status or an empty body is rejected.
        return ( (200 == statusCode) && (0 != responseSize) );
    }

    @Override
    public int getRetryInterval(int nextRetryIdx)
    {
        // Returns -1 for every retry index.
        return -1;
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder urlString = new StringBuilder(256);

        // The two endpoints differ in host and API version.
        String hereBaseUrl;
        if (m_enterprise)
        {
            hereBaseUrl = "https://route.nlp.nokia.com/routing/6.2/calculateroute.json";
        }
        else
        {
            hereBaseUrl = "https://route.api.here.com/routing/7.2/calculateroute.json";
        }

        urlString.append(hereBaseUrl);
        urlString.append("?app_id=");
        urlString.append(m_appId);
        urlString.append("&app_code=");
        urlString.append(m_appCode);
        urlString.append("&routeattributes=sh");

        GLatLng loc = m_directions.getOrigin();
        urlString.append("&waypoint0=geo!");
        urlString.append(loc.getLatitude());
        urlString.append(',');
        urlString.append(loc.getLongitude());

        loc = m_directions.getDestination();
        urlString.append("&waypoint1=geo!");
        urlString.append(loc.getLatitude());
        urlString.append(',');
        urlString.append(loc.getLongitude());

        if (m_enterprise)
        {
            // The mode string ends with a semicolon because the transport type is appended right
            // after it.
            urlString.append("&mode=fastestNow;");
        }
        else
        {
            urlString.append("&mode=fastest;");
        }

        int mode = m_directions.getTravelMode();
        // Only travel mode 3 gives pedestrian routing; every other value, known or not, asks for
        // car.
        switch(mode)
        {
            case 1:
            case 2:
            {
                urlString.append("car");
            }
            break;
            case 3:
            {
                urlString.append("pedestrian");
            }
            break;
            case 5:
            {
                urlString.append("car");
            }
            break;
            default:
            {
                urlString.append("car");
            }
            break;
        }

        // Set the routing request URL.
        _connection.setUrl(urlString.toString());
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        // Failed
        m_directions.failed();
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Return data structure with parsed result, or report the failure when no route was read.
        if (null != m_track)
        {
            // The ETA is passed together with the directions' own request time, so the result is
            // tied to when it was requested.
            m_directions.set(m_directions.getRequestTime(), m_etaDuration, m_track);
        }
        else
        {
            m_directions.failed();
        }
    }

    @Override
    public void onProcessResponse()
    {
        // On failure nothing is parsed, m_track stays null and onComplete reports failure.
        if ( !isSucceeded() )
        {
            return;
        }

        String data = _connection.getResponseDataString();

        // Check for no data.
        if (Helpers.isEmpty(data))
        {
            return;
        }

        GPrimitive jsonMap = JsonSerializer.toPrimitive(data);
        // parseRoute returns early on a null map, so JSON that does not parse leaves no track.
        parseRoute(jsonMap);
    }

    private GDirectionsPrivate m_directions;
    private GTrackPrivate m_track;
    private long m_etaDuration;
    private boolean m_enterprise;
    private String m_appId;
    private String m_appCode;
}
