package com.briroto.android.hal.gms.gms11.location;

import android.content.Intent;

import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

/**
 * Reads geofence data out of an intent through the Play services GeofencingEvent. init() must
 * succeed first; otherwise every event reports an error.
 */
public class GeofencingEvent implements LocationClient.GeofencingEvent
{
    /**
     * False when the class or any method is missing. Lookups that succeeded before the failure
     * stay set.
     */
    public static boolean init()
    {
        try
        {
            Class<?> eventClass = Class.forName("com.google.android.gms.location.GeofencingEvent");
            fromIntentMethod = eventClass.getMethod("fromIntent", Intent.class);
            hasErrorMethod = eventClass.getMethod("hasError");
            getGeofenceTransitionMethod = eventClass.getMethod("getGeofenceTransition");
            getTriggeringGeofencesMethod = eventClass.getMethod("getTriggeringGeofences");
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static boolean isSupported()
    {
        // This field is set last in init(), so non-null means every lookup succeeded.
        return (null != getTriggeringGeofencesMethod);
    }

    /**
     * Never throws. Without init(), or for an unusable intent, event stays null.
     */
    public GeofencingEvent(Intent intent)
    {
        try
        {
            // Static factory: the receiver argument is ignored. Null for an intent that is not a
            // geofencing event.
            event = fromIntentMethod.invoke(null, intent);
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * Any failure, including an intent that carries no event, is reported as an error.
     */
    @Override
    public boolean hasError()
    {
        try
        {
            return (Boolean)hasErrorMethod.invoke(event);
        }
        catch (Throwable ignore)
        {
        }
        return true;
    }

    @Override
    public int getGeofenceTransition()
    {
        try
        {
            return (Integer)getGeofenceTransitionMethod.invoke(event);
        }
        catch (Throwable ignore)
        {
        }
        // 0 when the transition can't be read.
        return 0;
    }

    /**
     * Null when the geofences can't be read.
     */
    @Override
    public List<Geofence> getTriggeringGeofences()
    {
        try
        {
            List<?> list = (List<?>)getTriggeringGeofencesMethod.invoke(event);
            // A null list throws here, and getTriggeringGeofences() then returns null.
            Vector<Geofence> result = new Vector<Geofence>(list.size());
            for (Object geofence : list)
            {
                // Each Play services geofence is wrapped in our Geofence.
                result.addElement(new Geofence(geofence));
            }
            return result;
        }
        catch (Throwable ignore)
        {
        }
        return null;
    }

    private static Method fromIntentMethod;
    private static Method hasErrorMethod;
    private static Method getGeofenceTransitionMethod;
    private static Method getTriggeringGeofencesMethod;

    private Object event;
}
