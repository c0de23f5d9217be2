/*
 * Reads Play services LocationResult objects through reflection. init caches the class and three
 * methods, extractResult pulls a result out of a delivered Intent, and the getters read its
 * locations. Each call returns null when the reflective call fails or init has not run.
 */
package com.briroto.android.hal.gms.gms11.location;

import android.content.Intent;
import android.location.Location;

import java.lang.reflect.Method;
import java.util.List;

public class LocationResult
{
    public static boolean init()
    {
        try
        {
            _LocationResult = Class.forName("com.google.android.gms.location.LocationResult");
            extractResultMethod = _LocationResult.getMethod("extractResult", Intent.class);
            getLocationsMethod = _LocationResult.getMethod("getLocations");
            getLastLocationMethod = _LocationResult.getMethod("getLastLocation");
            return true;
        } catch (Throwable e)
        {
        }
        return false;
    }

    public static Object extractResult(Intent intent)
    {
        try
        {
            // extractResult is static, so the receiver argument is ignored by reflection.
            return extractResultMethod.invoke(_LocationResult, intent);
        }
        catch (Exception ignore)
        {
        }
        return null;
    }

    public static Location getLastLocation(Object locationResult)
    {
        try {
            // Returns the most recent location in the result, or null on any failure.
            return (Location) getLastLocationMethod.invoke(locationResult);
        } catch (Exception ignore) {}
        return null;
    }

    public static List<Location> getLocations(Object locationResult)
    {
        try
        {
            // The list is passed on as the library returns it, with no copy or element check.
            return (List) getLocationsMethod.invoke(locationResult);
        } catch (Exception ignore) {}

        return null;
    }

    public static Class<?> _LocationResult;
    private static Method extractResultMethod;
    private static Method getLocationsMethod;
    private static Method getLastLocationMethod;
}
