package com.briroto.android.hal.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.briroto.android.hal.gms.gms11.common.Task;
import com.briroto.android.hal.gms.gms11.location.GeofencingEvent;
import com.briroto.android.hal.gms.gms11.location.GeofencingRequest;
import com.briroto.android.hal.gms.gms11.location.LocationResult;
import com.briroto.android.hal.gms.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Method;

/**
 * Entry point of the Play services layer: init() resolves whichever Play services version the app
 * carries (the FusedLocationProviderClient API of version 11 and later, else the LocationClient
 * API of version 6), and the create methods hand out the matching client. Without Play services
 * every check reports unsupported, so callers fall back to the platform providers.
 */
public class GooglePlayServicesUtil
{
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Play services' ConnectionResult.SUCCESS.
     */
    private static final int SUCCESS = 0;

    /**
     * Resolves every Play services class the layer uses. Safe to call more than once.
     */
    public static void init()
    {
        // A failure stops the remaining lookups. Lookups already done stay set, and
        // fusedClientSupported keeps its last value.
        try
        {
            // Null when neither class exists, so isSupported() then reports false.
            availabilityMethod = findAvailabilityMethod();

            // The clients' lookups take these classes as parameter types, so they resolve first.
            LocationRequest.init();
            Geofence.init();

            Task.init();
            LocationResult.init();
            GeofencingRequest.init();
            GeofencingEvent.init();
            // While false, location, geofencing and geofence events all use the version 6 API.
            fusedClientSupported = com.briroto.android.hal.gms.gms11.location.LocationClient.init();

            // Also resolves the version 6 activity recognition and location clients.
            com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.init();
        }
        catch (Throwable ignore)
        {
        }
    }

    private static Method findAvailabilityMethod()
    {
        // Tried in order; the first class that has the method is used.
        String[] names = { "com.google.android.gms.common.GooglePlayServicesUtil",
                           "com.google.android.gms.common.GooglePlayServicesUtilLight" };
        for (String name : names)
        {
            try
            {
                return Class.forName(name).getMethod("isGooglePlayServicesAvailable", Context.class);
            }
            catch (Throwable ignore)
            {
            }
        }
        return null;
    }

    /**
     * True when the Play services library is in the app and the Play services app on the device is
     * installed, enabled and recent enough for it.
     */
    public static boolean isSupported(Context context)
    {
        // Any other result code, or an availabilityMethod still null, counts as unsupported.
        try
        {
            // Static method: the receiver argument is ignored.
            return SUCCESS == (Integer)availabilityMethod.invoke(null, context);
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    /**
     * True when the installed Play services app has at least the given version code.
     */
    @SuppressWarnings("deprecation")
    public static boolean isVersionSupported(Context context, int minVersion)
    {
        try
        {
            // Throws when the package isn't installed, which counts as unsupported.
            PackageInfo info = context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            // getLongVersionCode exists from API 28. Earlier versions only have the int
            // versionCode.
            long version = (Build.VERSION.SDK_INT >= 28) ? info.getLongVersionCode() : info.versionCode;
            return version >= minVersion;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static boolean isLocationSupported(Context context)
    {
        // Chooses the same API version that createLocationClient uses.
        return fusedClientSupported
                ? com.briroto.android.hal.gms.gms11.location.LocationClient.isLocationSupported(context)
                : com.briroto.android.hal.gms.gms6.location.LocationClient.isLocationSupported(context);
    }

    public static boolean isGeofencingSupported(Context context)
    {
        // Both API versions need Geofence to have resolved.
        if (!Geofence.isSupported())
        {
            return false;
        }
        return fusedClientSupported
                ? com.briroto.android.hal.gms.gms11.location.LocationClient.isGeofencingSupported(context) && GeofencingEvent.isSupported()
                : com.briroto.android.hal.gms.gms6.location.LocationClient.isGeofencingSupported(context);
    }

    public static boolean isActivityRecognitionSupported(Context context)
    {
        // Activity recognition always goes through the version 6 client.
        return com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient.isSupported(context);
    }

    /**
     * The client's connect() is asynchronous: callbacks report when it can be used.
     */
    public static LocationClient createLocationClient(Context context,
                                                      GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                                      GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        if (fusedClientSupported)
        {
            // This client never fails to connect, so it takes no failure listener.
            return new com.briroto.android.hal.gms.gms11.location.LocationClient(context, callbacks);
        }
        return new com.briroto.android.hal.gms.gms6.location.LocationClient(context, callbacks, listener);
    }

    public static ActivityRecognitionClient createActivityRecognitionClient(Context context,
                                                                            GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                                                            GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        return new com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient(context, callbacks, listener);
    }

    /**
     * Reads the geofence transitions out of the intent Play services sent to the PendingIntent
     * given to LocationClient.addGeofences; null when there is none.
     */
    public static LocationClient.GeofencingEvent getGeofencingEventFromIntent(Context context, Intent intent)
    {
        if (null == intent)
        {
            return null;
        }
        // Must match the client that registered the geofences, which the same flag chose.
        return fusedClientSupported
                ? new GeofencingEvent(intent)
                : new com.briroto.android.hal.gms.gms6.location.LocationClient.GeofencingEvent(intent);
    }

    private static Method availabilityMethod;
    /**
     * Set only by init(). Until then it is false, so the version 6 API is used.
     */
    private static boolean fusedClientSupported;
}
