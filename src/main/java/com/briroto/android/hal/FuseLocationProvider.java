/*
 * Supplies locations through a Google Play services location client, converting each fix into a
 * GLocation for a single GLocationListener and reporting state changes to it. start builds and
 * connects the client. onConnected marks it usable and, if location permission is held, requests
 * updates with the current request. Otherwise it schedules a 15-second permission timer that
 * re-checks until permission appears. applyProfile rebuilds the request and re-requests updates
 * only after the client is connected. State is derived from permission plus the system location
 * switch, and a speed is computed from successive fixes when a fix carries none.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.LocationClient;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GLocationPrivate;

import java.util.List;

class FuseLocationProvider implements GLocationProvider, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{
    private Context             context;
    private LocationClient      locationClient;
    private LocationRequest     locationRequest;
    private GLocationListener   listener;
    /**
     * Starts at 1 from the constructor, but updateState only ever assigns 2 or 3, so 1 means no
     * state has been computed yet.
     */
    private int                 state;
    /**
     * Previous accurate fix used to derive speed; updateSpeed replaces it only for fixes that lack
     * their own speed.
     */
    private GLocation           lastLocation;
    /**
     * Created lazily on the first permission timer; new Handler() binds to the looper of whichever
     * thread makes that first call.
     */
    private Handler             handler;
    /**
     * Non-null only while a permission re-check is pending, which stops a second timer from being
     * scheduled.
     */
    private PermissionTimer     permissionTimer;
    /**
     * True only between onConnected and a later onDisconnected, onNetworkLost or stop; every use
     * of locationClient for updates or fixes is gated on it.
     */
    private boolean             connected;


    /*--------------------------------------------------------------------*/
    /*                       Constructors (public)                        */
    /*--------------------------------------------------------------------*/

    public FuseLocationProvider(Context context)
    {
        // Store the context.
        this.context = context;

        // Set initial states.
        state = 1;
        // connected is still false here, so the applyProfile call below only stores the request;
        // onConnected issues the first request.
        connected = false;

        // Create default profile.
        applyProfile(PlatformLocationProvider.createProfile(3));
    }

    /**
     * Checks that the services exist, that their version is at least the given threshold, and that
     * location is available. Any Throwable thrown by the checks is also reported as unsupported.
     */
    public static boolean isFusedSupported(Context context)
    {
        try
        {
            // Make sure the services are supported.
            if (!GooglePlayServicesUtil.isSupported(context))
            {
                return false;
            }

            // Make sure the version is supported.
            if (!GooglePlayServicesUtil.isVersionSupported(context, 4000000))
            {
                return false;
            }

            // Make sure location is supported.
            if (!GooglePlayServicesUtil.isLocationSupported(context))
            {
                return false;
            }
        }
        catch (Throwable ex)
        {
            // Treat any failure as unsupported.
            return false;
        }
        return true;
    }

    /**
     * Maps permission and the system location switch to a state: both present gives 3, either
     * missing gives 2. setState notifies the listener only on a change.
     */
    private void updateState()
    {
        boolean hasPermission = PlatformLocationProvider.hasLocationPermission(context);
        boolean bEnabled = isLocationServicesEnabled();

        if (hasPermission && bEnabled)
        {
            setState(3);
        }
        else
        {
            setState(2);
        }
    }

    /**
     * Silently does nothing without permission or before the client connects. That makes it
     * harmless to call from the constructor or applyProfile at any time.
     */
    protected void requestUpdates()
    {
        if (!PlatformLocationProvider.hasLocationPermission(context))
        {
            return;
        }

        if (connected)
        {
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    /**
     * The listener is copied to a local so the null check and the call use the same reference even
     * if setLocationListener runs in between.
     */
    protected void setState(int state)
    {
        if (state != this.state)
        {
            // Change the state and inform listener.
            this.state = state;
            GLocationListener temp = listener;
            if (null != temp)
            {
                temp.stateChanged(this.state);
            }
        }
    }

    /**
     * At most one timer is pending at a time. A later call while one waits is ignored.
     */
    protected void startPermissionTimer(GLocationProvider provider)
    {
        // If the permission timer does not exist
        if (null == permissionTimer)
        {
            // Create the timer object.
            Debug.log(1, "[LocationProvider] Starting permission timer");
            permissionTimer = new PermissionTimer(provider);
            if (null == handler)
            {
                handler = new Handler();
            }

            // postDelayed returns false when the looper is exiting. The field is cleared so a
            // later call can try to schedule again.
            if (!handler.postDelayed(permissionTimer, 15000L))
            {
                permissionTimer = null;
            }
        }
    }

    /**
     * handler is never null here, because startPermissionTimer creates it before assigning
     * permissionTimer.
     */
    protected void stopPermissionTimer()
    {
        if (permissionTimer != null)
        {
            Debug.log(1, "[LocationProvider] Stopping permission timer");
            handler.removeCallbacks(permissionTimer);
            permissionTimer = null;
        }
    }

    /**
     * Only priority and frequency are copied from the profile, and distance is ignored. The
     * default profile 3, for example, yields priority 100 and interval 0.
     */
    protected LocationRequest createRequest(GLocationProfile profile)
    {
        // Create the request based on the profile context.
        LocationRequest request = LocationRequest.create();

        // Set the parameters from the profile context.
        request.setPriority(profile.getPriority());
        request.setInterval(profile.getFrequency());
        return request;
    }

    /**
     * Only fixes without their own speed are touched. A fix whose horizontal accuracy is worse
     * than 50 is skipped and does not replace the previous point.
     */
    private void updateSpeed(GLocation location)
    {
        // If no speed was present, see if prior information is present.
        if (!location.hasSpeed())
        {
            // Skip if accuracy too low.
            if (location.getHAccuracy() > 50.0f)
            {
                return;
            }

            // If no prior calculation exists, just skip.
            if (null == lastLocation)
            {
                // The first usable fix only seeds the reference point and gets no speed.
                lastLocation = location;
                return;
            }

            // Calculate the speed from the previous point.
            float[] results = new float[3];
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);

            // Calculate and set the speed.
            long elapsed = location.getTime() - lastLocation.getTime();
            // results[0] is the distance in metres and elapsed is in milliseconds, so the result
            // is metres per second. For example, 120 m over 60000 ms gives 120/60000*1000 = 2.0.
            float speed = (results[0]/elapsed)*1000.0f;
            ((GLocationPrivate)location).setSpeed(speed);
            // The new fix becomes the reference, so each speed spans only the last two accurate
            // speedless fixes.
            lastLocation = location;
        }
    }



    /*--------------------------------------------------------------------*/
    /*                           GLocationProvider                        */
    /*--------------------------------------------------------------------*/

    @Override
    public void applyProfile(GLocationProfile profile)
    {
        // If no profile present, use default.
        if (null == profile)
        {
            // A null profile falls back to the same default profile 3 that the constructor uses.
            profile = PlatformLocationProvider.createProfile(3);
        }

        // Create a location request based on the context.
        locationRequest = createRequest(profile);

        // Request updates.
        requestUpdates();
    }


    /**
     * Returns null when the client is absent or not connected, when permission is missing, or when
     * the client has no cached fix.
     */
    @Override
    public GLocation getLastKnownLocation()
    {
        // Make sure the client is present and connected.
        // If not, just punt.
        if ((null != locationClient) && connected)
        {
            // Check if we have permission.
            if (!PlatformLocationProvider.hasLocationPermission(context))
            {
                return null;
            }

            Location currentLoc = locationClient.getLastLocation();
            GLocation location = (null != currentLoc) ? PlatformLocationProvider.toGLocation(currentLoc) : null;
            return location;
        }
        return null;
    }

    @Override
    public int getLocationPermission()
    {
        return Platform.getLocationPermission(context);
    }

    /**
     * From API 31, a granted fine permission reports 0 and anything else reports 1, including
     * coarse-only or no grant. Older releases always report 0.
     */
    @Override
    public int getLocationAccuracyAuth()
    {
        if (android.os.Build.VERSION.SDK_INT >= 31)
        {
            boolean hasFine = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            if (hasFine)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            return 0;
        }
    }

    @Override
    public boolean isLocationServicesEnabled()
    {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return manager.isLocationEnabled();
        }
        else
        {
            List<String> providers = manager.getProviders(true);
            // Counts enabled providers other than passive. For example, [passive, gps] gives 2 >
            // 1, which is enabled, while [passive] alone gives 1 > 1, which is not.
            return (providers.size() > (providers.contains(LocationManager.PASSIVE_PROVIDER) ? 1 : 0));
        }
    }


    /**
     * Does nothing while a client already exists. The outcome of connect() arrives later through
     * onConnected or onConnectionFailed.
     */
    @Override
    public void start()
    {
        // Make sure not running.
        if (null == locationClient)
        {
            // Create the location client to get location updates.
            locationClient = GooglePlayServicesUtil.createLocationClient(context, this, this);
            locationClient.connect();
        }
    }

    /**
     * Updates are removed before disconnecting. Clearing the client makes isStarted false and lets
     * start build a fresh one.
     */
    @Override
    public void stop()
    {
        // Stop requesting updates if running.
        if (null != locationClient)
        {
            // Stop the updates and disconnect.
            locationClient.removeLocationUpdates(this);
            locationClient.disconnect();
            locationClient = null;
            connected = false;
        }
    }

    @Override
    public boolean isStarted()
    {
        return (null != locationClient);
    }

    @Override
    public void setLocationListener(GLocationListener listener)
    {
        this.listener = listener;
    }



    /*--------------------------------------------------------------------*/
    /*                           ConnectionCallbacks                      */
    /*--------------------------------------------------------------------*/

    @Override
    public void onNetworkLost()
    {
        // Keeps the client but blocks requestUpdates and getLastKnownLocation until onConnected
        // runs again.
        connected = false;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Set connected so we know to use the location client.
        connected = true;
        // State is updated before the permission check, so a listener sees 2 when permission is
        // still missing.
        updateState();

        // Check if we have permission.
        if (!PlatformLocationProvider.hasLocationPermission(context))
        {
            // Start the timer to check again.
            startPermissionTimer(this);
            // The timer later requests updates itself once permission is granted.
            return;
        }

        // Now start requesting location updates.
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected()
    {
        // The state is recomputed and any pending permission check is cancelled, because updates
        // cannot be requested after disconnection.
        updateState();
        stopPermissionTimer();
        connected = false;
    }



    /*--------------------------------------------------------------------*/
    /*                           LocationListener                         */
    /*--------------------------------------------------------------------*/

    @Override
    public void onLocationChanged(Location platformLoc)
    {
        // Can't survive without a listener set.
        if (null == listener)
        {
            // Without a listener the fix is dropped entirely, and it does not feed the speed
            // reference either.
            return;
        }

        // Pull the data from the platform object.
        GLocation curLocation = PlatformLocationProvider.toGLocation(platformLoc);
        // State and speed are updated before delivery, so the listener receives the fix with any
        // derived speed already set.
        updateState();
        updateSpeed(curLocation);
        listener.locationChanged(curLocation);
    }



    /*--------------------------------------------------------------------*/
    /*                      OnConnectionFailedListener                    */
    /*--------------------------------------------------------------------*/


    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Set the state.
        updateState();
    }



    /*--------------------------------------------------------------------*/
    /*                           PermissionTimer                          */
    /*--------------------------------------------------------------------*/

    private class PermissionTimer implements Runnable
    {
        /*--------------------------------------------------------------------*/
        /*                         Member Variables (private)                 */
        /*--------------------------------------------------------------------*/

        private GLocationProvider provider;



        /*--------------------------------------------------------------------*/
        /*                       Constructors (internal)                      */
        /*--------------------------------------------------------------------*/

        public PermissionTimer(GLocationProvider provider)
        {
            // Store off parent values.
            this.provider = provider;
        }



        /*--------------------------------------------------------------------*/
        /*                   Runnable Interface Implementation                */
        /*--------------------------------------------------------------------*/


        @Override
        public void run()
        {
            // Timer fired.
            Debug.log(1, "[PermissionTimer] Permission timer fired");
            // Cleared first because startPermissionTimer schedules only when the field is null,
            // which allows the re-check below to re-arm the timer.
            permissionTimer = null;

            // Check if we have permission.
            if (!PlatformLocationProvider.hasLocationPermission(context))
            {
                // Start the timer to check again.
                startPermissionTimer(provider);
            }
            else
            {
                // Now start requesting location updates.
                if (null != locationClient)
                {
                    // The client is null if stop ran while the timer was pending. In that case
                    // only the state is refreshed.
                    locationClient.requestLocationUpdates(locationRequest, FuseLocationProvider.this);
                }

                // Set updated state.
                updateState();
            }
        }
    }


    /*--------------------------------------------------------------------*/
    /*                           Object Overrides                         */
    /*--------------------------------------------------------------------*/

    @Override
    public String toString()
    {
        return "com.briroto.android.hal.LocationProviderFuse";
    }
}
