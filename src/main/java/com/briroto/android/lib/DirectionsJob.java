/*
 * Fetches a route between two points from a web directions service and stores it on the directions
 * object. onPreProcess builds the request URL from origin, destination and travel mode.
 * onProcessResponse streams the JSON body through DirectionsJsonHandler, which picks out duration,
 * distance and the overview polyline. onComplete copies those into the directions or marks them
 * failed. PolylineDecoder turns the encoded polyline into a location track, and getRetryInterval
 * returns -1 for every retry count.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonParser;

/* package */ class DirectionsJob
    extends HttpJob
{
    public DirectionsJob(GDirectionsPrivate directions)
    {
        // Initialize
        _directions = directions;
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        // Runs after the base abort handling so the directions object always hears about the
        // abort.
        _directions.failed();
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Check for success
        if ((null != _parserHandler) && (null != _parserHandler.getTrack()))
        {
            GTrackPrivate track = _parserHandler.getTrack();
            if (null != track)
            {
                track.setDistance(_parserHandler.getDistance());
            }
            // The directions keep their original request time; only the ETA and track are
            // replaced.
            _directions.set(_directions.getRequestTime(), _parserHandler.getEta(), track);
        }
        else
        {
            _directions.failed();
        }
    }

    @Override
    public void onPreProcess()
    {
        // Set up our request information
        StringBuilder sb = new StringBuilder(256);

        // Set up basic url
        sb.append("http://maps.googleapis.com/maps/api/directions/json?sensor=true");

        // Origin point
        sb.append("&origin=");
        GLatLng here = _directions.getOrigin();
        sb.append(here.getLatitude());
        sb.append(',');
        sb.append(here.getLongitude());

        // Destination point
        GLatLng there = _directions.getDestination();
        sb.append("&destination=");
        sb.append(there.getLatitude());
        sb.append(',');
        sb.append(there.getLongitude());

        // Figure out transmode from GDirections mode
        int transMode = _directions.getTravelMode();
        // Only modes 1, 2, 3 and 5 add a mode parameter; any other value, including 4, sends the
        // request with no mode.
        switch (transMode)
        {
            case 1:
                sb.append("&mode=driving");
                break;
            case 2:
                sb.append("&mode=bicycling");
                break;
            case 3:
                sb.append("&mode=walking");
                break;
            case 5:
                sb.append("&mode=transit");
                break;
        }

        // Set the url
        String url = sb.toString();
        _connection.setUrl(url);
    }

    @Override
    public void onProcessResponse()
    {
        // Only parse successful responses
        if (!isSucceeded())
        {
            return;
        }

        // Set up JSON parser and hook up handler(s)
        JsonParser parser = new JsonParser();
        _parserHandler = new DirectionsJsonHandler();
        parser.pushHandler(_parserHandler);

        // Grab the raw text from the connection and parse it
        String direction = _connection.getResponseDataString();
        parser.parse(direction);
    }

    @Override
    public boolean checkResponse(int responseCode, int responseLength)
    {
        // A 200 status with a zero-length body is also rejected.
        return ((200 == responseCode) && (0 != responseLength));
    }

    @Override
    public int getRetryInterval(int retryCount)
    {
        return -1;
    }

    //-------------------------------------------------------------------------------------------------
    // Directions track
    //-------------------------------------------------------------------------------------------------

    private static class PolylineDecoder
    {
        /**
         * Each coordinate is a signed delta split into 5-bit chunks. Each chunk is the character
         * value minus 63, and bit 0x20 means another chunk follows. Returns null for empty input
         * or when no full point decodes.
         */
        public static GTrackPrivate decodePolyline(String str)
        {
            // Check basic input
            if (Helpers.isEmpty(str))
            {
                return null;
            }

            // Initialize a track to hold our points
            GTrackPrivate track = new LocationTrack(1);

            // Decode the points
            char[] polyChar = str.toCharArray();
            int polyLength = str.length();

            // lat and lng carry running totals across points, in units of 1e-5 degrees.
            int index = 0;
            int lat = 0;
            int lng = 0;
            points:
            while (index < polyLength)
            {
                int shift = 0;
                int result = 0;
                while (true)
                {
                    // Stop if the encoded value runs past the end of the input
                    if (index >= polyLength)
                    {
                        // A value cut off partway ends all decoding but keeps the points already
                        // added.
                        break points;
                    }

                    // Check if the next char is escape (92), and if so, just consume it
                    if ((92 == polyChar[index]) && (index + 1 < polyLength) && (92 == polyChar[index + 1]))
                    {
                        ++index;
                    }

                    // Example: '@' (64) gives b=1 with no continuation, so result is 1. 'A' (65)
                    // gives b=2, so result is 2. '_' (95) gives b=32, which sets the continuation
                    // bit with a zero payload.
                    int b = polyChar[index++] - 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                    if (b < 0x20)
                    {
                        break;
                    }
                }
                // An odd result is negative: result 1 becomes ~0 = -1, result 3 becomes -2, and
                // result 2 becomes +1.
                lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

                // Safety check
                if (index >= polyLength)
                {
                    break;
                }

                shift = 0;
                result = 0;
                while (true)
                {
                    // Stop if the encoded value runs past the end of the input
                    if (index >= polyLength)
                    {
                        break points;
                    }

                    // Check if the next char is escape (92), and if so, just consume it
                    if (92 == polyChar[index] && (index + 1 < polyLength) && 92 == polyChar[index + 1])
                    {
                        ++index;
                    }

                    int b = polyChar[index++] - 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                    if (b < 0x20)
                    {
                        break;
                    }
                }
                lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

                // Add the location to our locationTrack
                track.addCore(new Location(0L, lat / 1E5d, lng / 1E5d,
                        Float.NaN, Float.NaN,
                        Float.NaN, Float.NaN,
                        Float.NaN)
                );
            }

             // Check for valid result
            if (track.length() == 0)
            {
                return null;
            }

            return track;
        }
    }

    /**
     * Follows position by nesting depth: overview_polyline is looked for at depth 3, and duration
     * or distance at depth 5. The next "value" or "points" primitive after a match is taken.
     */
    private static class DirectionsJsonHandler
        extends JsonHandlerBasic
    {
        @Override
        public boolean startPair(int depth, String name)
        {
            // Track the name
            _currentKey = name;

            // Check for relevant sections
            if (3 == depth)
            {
                if (name.equals("overview_polyline"))
                {
                    _expectingPolyline = true;
                }
            }
            else if (5 == depth)
            {
                if (name.equals("duration"))
                {
                    _expectingDuration = true;
                }
                else if (_currentKey.equals("distance"))
                {
                    _expectingDistance = true;
                }
            }
            return true;
        }

        @Override
        public boolean endPair(int depth)
        {
            // No longer processing this key
            _currentKey = null;
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive val)
        {
            // Check the input data
            if (_expectingDuration && _currentKey.equals("value"))
            {
                // Pull out the duration and turn it into msec
                long duration = val.getLong();
                // The duration comes in seconds and is stored in milliseconds: 300 becomes 300000.
                _eta = duration * 1000L;
                _expectingDuration = false;
            }
            else if (_expectingDistance && _currentKey.equals("value"))
            {
                // The distance is narrowed to int in the units the response uses.
                _distance = (int) val.getLong();
                _expectingDistance = false;
            }
            else if (_expectingPolyline && _currentKey.equals("points"))
            {
                // Pull out the polyline and decode it into points for a track
                String next = val.getString(true);
                GTrackPrivate nextTrack = PolylineDecoder.decodePolyline(next);
                _track = nextTrack;
            }
            return true;
        }

        public int getDistance()
        {
            return _distance;
        }

        public long getEta()
        {
            return _eta;
        }

        public GTrackPrivate getTrack()
        {
            return _track;
        }

        private GTrackPrivate _track;
        private String _currentKey;
        private int _distance;
        private long _eta = 0L;
        private boolean _expectingDuration = false;
        private boolean _expectingDistance = false;
        private boolean _expectingPolyline = false;
    }

    private GDirectionsPrivate _directions;
    private DirectionsJsonHandler _parserHandler;
}
