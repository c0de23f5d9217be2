/*
 * Holds one location fix with optional extras, and supplies spherical-earth distance and bearing
 * math plus checks that a coordinate pair is valid. Absent values are marked by NaN in the
 * floating-point fields and by -1 in provider and time, and the has* methods test for those
 * markers; a (0, 0) position also counts as absent. The static distance and bearing take degrees
 * and convert them to radians before calling their radian versions, and bearingTo and distanceTo
 * call them with this fix as the start point. encode and decode carry only latitude, longitude,
 * bearing and time, while equals and hashCode look only at time, microdegree coordinates and
 * altitude.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

public class Location implements GLocationPrivate
{
    public Location()
    {
        _latitude  = Double.NaN;
        _longitude = Double.NaN;
        _provider  = -1;
        _altitude  = Float.NaN;
        _bearing   = Float.NaN;
        _speed     = Float.NaN;
        _haccuracy = Float.NaN;
        _vaccuracy = Float.NaN;
        _time      = -1L;
    }

    /**
     * Provider is not a parameter and starts at -1, so hasProvider is false for locations built
     * here.
     */
    public Location(long time, double lat, double lng, float speed, float bearing, float alt, float haccuracy, float vaccuracy)
    {
        _latitude  = lat;
        _longitude = lng;
        _provider  = -1;
        _altitude  = alt;
        _speed     = speed;
        _bearing   = bearing;
        _haccuracy = haccuracy;
        _vaccuracy = vaccuracy;
        _time      = time;
    }

    /**
     * Returns the central angle, in radians, between two points given in radians. Example: for
     * identical points the cosine is 1 up to rounding, and acos(1) = 0.
     */
    public static double distanceRad(double lat1, double lng1, double lat2, double lng2)
    {
        // Spherical law of cosines.
        double dlng = (lng1 - lng2);
        double result = (Math.sin(lat1) * Math.sin(lat2)) + (Math.cos(lat1) * Math.cos(lat2) * Math.cos(dlng));

        // Rounding can push the cosine slightly past ±1 for nearly identical or opposite points,
        // and acos would then return NaN, so it is clamped first.
        if (result < -1.0)
        {
            result = -1.0;
        }

        if (result > 1.0)
        {
            result = 1.0;
        }

        result = Math.acos(result);

        // A NaN input fails both clamp comparisons and makes acos return NaN, which is reported as
        // a distance of 0.0.
        if (Double.isNaN(result))
        {
            result = 0.0;
        }

        return result;
    }

    public static double distance(double lat1, double lng1, double lat2, double lng2)
    {
        // 0.0174532925 converts degrees to radians, and multiplying by EARTH_MEAN_RADIUS gives the
        // arc length in that radius's unit. Example: (0, 0) to (0, 1) is 0.0174532925 rad, about
        // 111319.5 with this radius.
        return (distanceRad((lat1 * 0.0174532925), (lng1 * 0.0174532925), (lat2 * 0.0174532925), (lng2 * 0.0174532925)) * Location.EARTH_MEAN_RADIUS);
    }

    /**
     * Initial great-circle bearing in radians from the first point to the second, clockwise from
     * north. atan2 returns it in [-π, π], so it can be negative.
     */
    public static double bearingRad(double lat1, double lng1, double lat2, double lng2)
    {
        double dlng = (lng2 - lng1);
        double x    = Math.cos(lat2) * Math.sin(dlng);
        double y    = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlng);

        return Math.atan2(x, y);
    }

    public static double bearing(double lat1, double lng1, double lat2, double lng2)
    {
        // Degrees to radians.
        lat1 *= 0.0174532925;
        lng1 *= 0.0174532925;
        lat2 *= 0.0174532925;
        lng2 *= 0.0174532925;
        // Radians to degrees, then normalized into [0, 360).
        double bearing = (bearingRad(lat1, lng1, lat2, lng2) * 57.2957795);
        // Example: -10.5 degrees splits into -10 and a fraction of -0.5, and (-10 + 360) % 360 =
        // 350, so the result is 349.5; 10.5 stays 10.5.
        int bearingInt = (int)bearing;
        double bearingFrac = (bearing - bearingInt);
        bearingInt = (bearingInt + 360) % 360;
        return ((double)bearingInt + bearingFrac);
    }

    /**
     * Integer coordinates are in millionths of a degree, so ±90000000 and ±180000000 are the ±90
     * and ±180 bounds. Exactly (0, 0) is rejected as an unset position, while 0 in just one
     * coordinate passes.
     */
    public static boolean isValid(int latitudeE6, int longitudeE6)
    {
        // Make sure it's not zero and within range.
        if (((0 == latitudeE6) && (0 == longitudeE6)) ||
            (latitudeE6  < -90000000) || (latitudeE6  > 90000000) ||
            (longitudeE6 < -180000000) || (longitudeE6 > 180000000))
        {
            return false;
        }

        // Looks valid.
        return true;
    }

    /**
     * NaN in either coordinate fails, which is why the default constructor's NaN latitude and
     * longitude make hasLocation false.
     */
    public static boolean isValid(double latitude, double longitude)
    {
        // Make sure it's not NaN, not zero, and within range.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) ||
            ((0.0 == latitude) && (0.0 == longitude)) ||
            (latitude  < -90.0) || (latitude  > 90.0) ||
            (longitude < -180.0) || (longitude > 180.0))
        {
            return false;
        }

        // Looks valid.
        return true;
    }

    public static boolean isValid(float latitude, float longitude)
    {
        // Make sure it's not NaN, not zero, and within range.
        if (Float.isNaN(latitude) || Float.isNaN(longitude) ||
            ((0.0f == latitude) && (0.0f == longitude)) ||
            (latitude  < -90.0f) || (latitude  > 90.0f) ||
            (longitude < -180.0f) || (longitude > 180.0f))
        {
            return false;
        }

        // Looks valid.
        return true;
    }

    /**
     * Treats two NaNs as equal, which == alone never does, so two locations that both lack
     * altitude can still compare equal.
     */
    public static boolean isEquals(float a, float b)
    {
        return ((Float.isNaN(a) && Float.isNaN(b)) || (a == b));
    }

    /**************************************************************************
     * GLatLng
     **************************************************************************/

    @Override
    public float bearingTo(GLatLng dst)
    {
        return (float)Location.bearing(_latitude, _longitude, dst.getLatitude(), dst.getLongitude());
    }

    @Override
    public float distanceTo(GLatLng dst)
    {
        return (float)Location.distance(_latitude, _longitude, dst.getLatitude(), dst.getLongitude());
    }

    @Override
    public double getLatitude()
    {
        return _latitude;
    }

    @Override
    public int getLatitudeE6()
    {
        // Truncates toward zero, so 37.1234569 becomes 37123456; a NaN latitude casts to 0.
        return (int)(_latitude * 1.0E6);
    }

    @Override
    public double getLongitude()
    {
        return _longitude;
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1.0E6);
    }

    /**************************************************************************
     * GLocation
     **************************************************************************/

    @Override
    public float getAltitude()
    {
        return _altitude;
    }

    @Override
    public float getBearing()
    {
        return _bearing;
    }

    @Override
    public float getHAccuracy()
    {
        return _haccuracy;
    }

    @Override
    public int getProvider()
    {
        return _provider;
    }

    @Override
    public float getSpeed()
    {
        return _speed;
    }

    @Override
    public long getTime()
    {
        return _time;
    }

    @Override
    public float getVAccuracy()
    {
        return _vaccuracy;
    }

    @Override
    public boolean hasAltitude()
    {
        return !Float.isNaN(_altitude);
    }

    @Override
    public boolean hasBearing()
    {
        return !Float.isNaN(_bearing);
    }

    @Override
    public boolean hasHAccuracy()
    {
        return !Float.isNaN(_haccuracy);
    }

    @Override
    public boolean hasLocation()
    {
        return isValid(_latitude, _longitude);
    }

    @Override
    public boolean hasProvider()
    {
        return (-1 != _provider);
    }

    @Override
    public boolean hasSpeed()
    {
        return !Float.isNaN(_speed);
    }

    @Override
    public boolean hasTime()
    {
        return (-1L != _time);
    }

    @Override
    public boolean hasVAccuracy()
    {
        return !Float.isNaN(_vaccuracy);
    }

    /**************************************************************************
     * GLocationPrivate
     **************************************************************************/

    @Override
    public void setAltitude(float value)
    {
        _altitude = value;
    }

    @Override
    public void setBearing(float value)
    {
        _bearing = value;
    }

    @Override
    public void setHAccuracy(float value)
    {
        _haccuracy = value;
    }

    @Override
    public void setLocation(double latitude, double longitude)
    {
        _latitude  = latitude;
        _longitude = longitude;
    }

    @Override
    public void setSpeed(float value)
    {
        _speed = value;
    }

    @Override
    public void setTime(long value)
    {
        _time = value;
    }

    @Override
    public void decode(GPrimitive map)
    {
        // Only these four keys are read; provider, altitude, speed and the accuracies keep their
        // current values.
        _latitude  = map.getDouble(Helpers.staticString("lt"));
        _longitude = map.getDouble(Helpers.staticString("ln"));
        _bearing   = (float)map.getDouble(Helpers.staticString("hd"));
        _time      = map.getLong(Helpers.staticString("ts"));
    }

    @Override
    public void encode(GPrimitive map, int opts)
    {
        // opts is not used. The same four keys that decode reads are written, so the other fields
        // do not survive a round trip.
        map.put(Helpers.staticString("lt"), _latitude);
        map.put(Helpers.staticString("ln"), _longitude);
        map.put(Helpers.staticString("hd"), _bearing);
        map.put(Helpers.staticString("ts"), _time);
    }

    /**************************************************************************
     * Object
     **************************************************************************/

    @Override
    public GLocation clone()
    {
        return new Location(_time, _latitude, _longitude, _speed, _bearing, _altitude, _haccuracy, _vaccuracy);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Cast to correct type.
        if ((null != obj) && !(obj instanceof Location))
        {
            return false;
        }
        // A null argument gets past the instanceof step, casts to null and is rejected by the
        // check below.
        Location loc = (Location)obj;

        // Bail if object is null.
        if (null == loc)
        {
            return false;
        }

        // Do some cursory checks first before the full check.
        if ((loc.getTime()       != getTime())       ||
            (loc.getLatitudeE6() != getLatitudeE6()) ||
            (loc.getLongitudeE6() != getLongitudeE6()))
        {
            // Coordinates count as different only when their truncated microdegree values differ,
            // so fixes closer than 1e-6 degree with the same time and altitude are equal.
            return false;
        }

        // Final check on altitude.
        return (isEquals(loc.getAltitude(), getAltitude()));
    }

    @Override
    public int hashCode()
    {
        // Generate hash code from time, lat, lng, and altitude.
        HashBuilder builder = new HashBuilder();
        // Uses the same four values that equals compares, with the coordinates as truncated
        // microdegrees.
        builder.addLong(getTime());
        builder.combine(getLatitudeE6());
        builder.combine(getLongitudeE6());
        builder.addFloat(getAltitude());
        return builder.getHash();
    }

    /**************************************************************************
     * Members
     **************************************************************************/

    public double               _latitude;
    public double               _longitude;
    public int                  _provider;
    public float                _altitude;
    public float                _bearing;
    public float                _speed;
    public float                _haccuracy;
    public float                _vaccuracy;
    public long                 _time;

    // Statics.
    private static final double EARTH_MEAN_RADIUS = 6378137;
}
