/*
 * Converts a track to and from a compact text form of integer microdegree deltas. Each point is
 * written as its latitude and longitude difference from the previous point, comma-separated, with
 * points separated by spaces. parseTrack runs the text through the JSON tokenizer and keeps
 * running sums, while encodeTrack produces the deltas from truncated, scaled coordinates.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonToken;
import com.briroto.android.lib.json.JsonTokener;

import java.util.Enumeration;

class TrackCodec
{
    public static GTrack parseTrack(String encoding)
    {
        if (Helpers.isEmpty(encoding))
        {
            return null;
        }

        GTrackPrivate track = new LocationTrack();

        JsonTokener tokener = new JsonTokener();
        // The token object is fetched once and read again after each readToken, so the loop
        // depends on readToken updating it in place.
        JsonToken token = tokener.getToken();
        int len = encoding.length();
        char[] buffer = encoding.toCharArray();
        tokener.init(buffer, 0, len);
        tokener.readToken();

        Location location;
        double lat = 0.0;
        double lng = 0.0;
        double dlat;
        double dlng;
        // Token types: 7 is a long, 8 is a double, 12 is a comma.
        for (;;)
        {
            if (7 == token._type)
            {
                dlat = Helpers.toLong(new String(buffer, token._start, token._end - token._start));
            }
            else if (8 == token._type)
            {
                dlat = Helpers.toDouble(new String(buffer, token._start, token._end - token._start));
            }
            else
            {
                // Any token that is not a number ends parsing and the points decoded so far are
                // returned; input whose first token is not a number yields an empty track.
                break;
            }
            lat += dlat;

            tokener.readToken();
            if (12 != token._type)
            {
                break;
            }

            tokener.readToken();
            if (7 == token._type)
            {
                dlng = Helpers.toLong(new String(buffer, token._start, token._end - token._start));
            }
            else if (8 == token._type)
            {
                dlng = Helpers.toDouble(new String(buffer, token._start, token._end - token._start));
            }
            else
            {
                break;
            }
            lng += dlng;

            tokener.readToken();
            // A comma after the longitude introduces a third number, which is read and then
            // skipped without being stored.
            if (12 == token._type)
            {
                tokener.readToken();
                if ((7 != token._type) &&
                    (8 != token._type))
                {
                    break;
                }
                tokener.readToken();
            }

            // The sums are in microdegrees: "1500000,2000000 1,-1" gives the points (1.5, 2.0) and
            // (1.500001, 1.999999), each with time 0 and NaN for the other values.
            location = new Location(0L, lat / 1000000.0, lng / 1000000.0,
                                    Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
            track.addCore(location);
        }
        return track;
    }

    public static String encodeTrack(GTrack track)
    {
        if (null == track)
        {
            return null;
        }
        int len = track.length();
        if (0 == len)
        {
            return null;
        }

        StringBuilder encoding = new StringBuilder(len*20);
        Enumeration<GLocation> e = track.getLocations().elements();
        double lat = 0.0;
        double lng = 0.0;
        int ii=0;
        while (e.hasMoreElements())
        {
            GLatLng location = e.nextElement();
            double lat_next = location.getLatitude();
            // Subtracting the truncated previous value, rather than truncating the difference,
            // makes the deltas sum back to exactly the truncated last coordinate, so no error
            // builds up along the track.
            encoding.append((int)(lat_next*1000000.0) - (int)(lat*1000000.0));
            encoding.append(',');
            lat = lat_next;
            double lng_next = location.getLongitude();
            encoding.append((int)(lng_next*1000000.0) - (int)(lng*1000000.0));
            // No trailing space follows the last point.
            if (ii != len-1)
            {
                encoding.append(' ');
            }
            lng = lng_next;
            ++ii;
        }
        return encoding.toString();
    }
}
