/*
 * Implements the app's location client on top of the fused location and geofencing clients of Play
 * services, all reached through reflection. Static init resolves the classes and Method objects.
 * The constructor then obtains the two library clients and keeps them in static fields, so the
 * clients of the most recently constructed instance are shared by all instances. Updates are not
 * delivered to a callback. The library is given a broadcast PendingIntent aimed at
 * LocationUpdatesBroadcastReceiver, which relays it to a LocationUpdatesLocalReceiver that fans
 * results out to the registered listeners. connect and disconnect only report to the callbacks.
 */
package com.briroto.android.hal.gms.gms11.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.gms11.common.Task;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient
{
    //========================================================================
    // Members
    //========================================================================

    private static Object fusedLocationClient;
    /**
     * Static like fusedLocationClient, so each new instance overwrites both.
     */
    private static Object geofencingClient;

    /**
     * Holds the listener set. Updates are requested from the library on every request call, but
     * removed only when the last listener leaves.
     */
    private LocationUpdatesLocalReceiver localReceiver;

    private Context context;
    private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;

    private static Class<?> locationServicesClass;

    //========================================================================
    // Methods
    //========================================================================

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks)
    {
        try {
            // The static getters are invoked with locationServicesClass as receiver, which
            // reflection ignores for static methods.
            fusedLocationClient = getFusedLocationProviderClientMethod.invoke(locationServicesClass, context);
            geofencingClient = getGeofencingClientMethod.invoke(locationServicesClass, context);

            this.context = context;
            // These assignments follow the reflective calls, so if either call throws, context,
            // localReceiver and connectionCallbacks all stay null.
            localReceiver = new LocationUpdatesLocalReceiver(context);

            connectionCallbacks = callbacks;
        } catch (Exception e) {
            Log.e("LocationClient", String.valueOf(e.getMessage()), e);
        }
    }

    private PendingIntent createUpdatesIntent() {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.receiveUpdatesAction);
        // A fixed action, target and request code 0 make every call return an equivalent
        // PendingIntent. This lets removeLocationUpdates name the same registration that
        // requestLocationUpdates created.
        return PendingIntent.getBroadcast(context, 0, intent, 167772160);
    }

    private static Method getFusedLocationProviderClientMethod;
    private static Method getGeofencingClientMethod;
    private static Method requestLocationUpdatesMethod;
    private static Method removeLocationUpdatesMethod;
    private static Method getLastLocationMethod;
    private static Method addGeofencesMethod;
    private static Method removeGeofencesMethod;

    /**
     * Must run before the constructor. It logs and returns false if any class or method is absent,
     * and the support checks below read the fields it sets.
     */
    public static boolean init()
    {
        try {
            locationServicesClass = Class.forName("com.google.android.gms.location.LocationServices");
            getFusedLocationProviderClientMethod = locationServicesClass.getMethod("getFusedLocationProviderClient", Context.class);
            getGeofencingClientMethod = locationServicesClass.getMethod("getGeofencingClient", Context.class);

            Class<?> fusedLocationProviderClientClass = Class.forName("com.google.android.gms.location.FusedLocationProviderClient");
            // The request parameter type is taken from LocationRequest._LocationRequest, so that
            // class must be initialised first.
            requestLocationUpdatesMethod = fusedLocationProviderClientClass.getMethod("requestLocationUpdates", LocationRequest._LocationRequest, PendingIntent.class);
            removeLocationUpdatesMethod = fusedLocationProviderClientClass.getMethod("removeLocationUpdates", PendingIntent.class);
            getLastLocationMethod = fusedLocationProviderClientClass.getMethod("getLastLocation");

            Class<?> geofencingClientClass = Class.forName("com.google.android.gms.location.GeofencingClient");
            // Likewise depends on GeofencingRequest._GeofencingRequest having been set beforehand.
            addGeofencesMethod = geofencingClientClass.getMethod("addGeofences", GeofencingRequest._GeofencingRequest, PendingIntent.class);
            removeGeofencesMethod = geofencingClientClass.getMethod("removeGeofences", List.class);

            return true;
        } catch (Throwable e) {
            Log.e("LocationClient", e.getMessage());
        }
        return false;
    }

    @Override
    public void addGeofences(List<com.briroto.android.hal.gms.location.Geofence> geofences, PendingIntent paramPendingIntent)
    {
        try {
            // Each app geofence is unwrapped to its library object through self() before the
            // request is built. Any failure while converting, building or registering is dropped
            // silently.
            List requestGeofences = new Vector(geofences.size());
            for (com.briroto.android.hal.gms.location.Geofence geofence : geofences) {
                requestGeofences.add(geofence.self());
            }
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.addGeofences(requestGeofences);
            Object geofencingRequest = builder.build();
            addGeofencesMethod.invoke(geofencingClient, geofencingRequest, paramPendingIntent);
        } catch (Throwable ignored) {}
    }

    @Override
    public Location getLastLocation()
    {
        try {
            // The library returns a task whose result is read immediately, without waiting for it
            // to complete. Any failure along the way yields null.
            Object lastLocationTask = getLastLocationMethod.invoke(fusedLocationClient);
            return (Location) new Task(lastLocationTask).getResult();
        } catch (Throwable ignored) {}

        return null;
    }

    @Override
    public void removeLocationUpdates(LocationListener locationListener)
    {
        // Updates are removed from the library only when this listener was registered and no
        // others remain. For example, with two listeners, removing the first leaves updates
        // running.
        if (localReceiver.removeLocationListener(locationListener) && !localReceiver.hasListeners())
        {
            try {
                // The local receiver is unregistered first, so no further relayed results reach
                // listeners even if the library call fails.
                localReceiver.stop();
                removeLocationUpdatesMethod.invoke(fusedLocationClient, createUpdatesIntent());
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void requestLocationUpdates(LocationRequest locationRequest, LocationListener locationListener)
    {
        try {
            // Adding a listener already present has no effect because the set ignores duplicates,
            // yet the library request is still sent again with the same PendingIntent. start only
            // registers once.
            localReceiver.addLocationListener(locationListener);
            localReceiver.start();
            requestLocationUpdatesMethod.invoke(fusedLocationClient, locationRequest.getRequest(), createUpdatesIntent());
        } catch (Throwable e) {
            Log.e("LocationClient", String.valueOf(e.getMessage()), e);
        }
    }

    @Override
    public void connect()
    {
        // No library connection is made. The callbacks are told they are connected at once, with a
        // null argument.
        connectionCallbacks.onConnected(null);
    }

    @Override
    public void disconnect()
    {
        connectionCallbacks.onDisconnected();
    }

    @Override
    public void removeGeofences(List<String> requestIds)
    {
        try {
            removeGeofencesMethod.invoke(geofencingClient, requestIds);
        } catch (Throwable ignored) {}
    }

    /**
     * The context is unused. Support only means init found addGeofences.
     */
    public static boolean isGeofencingSupported(Context context) {
        return addGeofencesMethod != null;
    }

    /**
     * The context is unused. Support only means init found requestLocationUpdates.
     */
    public static boolean isLocationSupported(Context context) {
        return requestLocationUpdatesMethod != null;
    }
}
