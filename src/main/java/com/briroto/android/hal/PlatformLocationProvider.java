package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LocationProfile;

import java.util.Iterator;
import java.util.List;

/**
 * Wraps the platform LocationManager, running up to three listeners (gps, network, passive) and
 * reporting a single aggregated state and the best location seen to one GLocationListener.
 */
class PlatformLocationProvider implements GLocationProvider
{
    public static final int OUT_OF_SERVICE               = 0;
    public static final int TEMPORARILY_UNAVAILABLE      = 0;
    public static final int AVAILABLE                    = 0;
    public static final int UNKNOWN                      = 0;

    public static final int DISABLED                     = 0;
    public static final int ENABLED                      = 0;

    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000. A fix this much newer or older than the
     * previous one decides isBetterLocation on time alone.
     */
    private static final int MAX_TIME_DELTA_MS  = 2 * 60 * 1000;

    private Context             context;
    private LocationManager     locationManager;
    private GLocationListener   listener;
    private GLocationProfile    profile;
    private int                 state;
    private int                 networkState;
    private int                 gpsState;
    private Handler             handler;
    private Location            lastLocation;
    private GpsIdleTimer        gpsIdleTimer;
    private boolean             gpsFixed;
    private PermissionTimer     permissionTimer;

    private boolean             useNetwork;
    private boolean             useGps;
    private boolean             usePassive;
    private NetworkListener     networkListener;
    private PassiveListener     passiveListener;
    private GpsListener         gpsListener;



    /**
     * The provider starts stopped. applyProfile(null) only chooses sources here, because
     * locationManager is still null and resetProviders therefore starts nothing.
     */
    public PlatformLocationProvider(Context context)
    {
        // Store the context.
        this.context = context;

        // Set initial states.
        state = 1;
        networkState = 1;
        gpsState = 1;

        // Create the handler.
        handler = new Handler();
        // Any fix compares as better than a null lastLocation, so the first delivered location
        // always reaches the listener.
        lastLocation = null;
        gpsFixed = false;

        // Create listeners.
        applyProfile(null);
    }



    /*--------------------------------------------------------------------*/
    /*                           GLocationProvider                        */
    /*--------------------------------------------------------------------*/

    @Override
    public void applyProfile(GLocationProfile profile)
    {
        // The profile is kept so a later startGpsListener can read its frequency and distance. A
        // null profile means gps updates use 0 and 0.
        this.profile = profile;

        if (profile != null)
        {
            // Source bits: 1 = network, 2 = gps, 4 = passive.
            int source = profile.getSource();
            useNetwork = (source & 1) != 0;
            useGps = (source & 2) != 0;
            usePassive = (source & 4) != 0;
        }
        else
        {
            // With no profile, network and gps are both used and passive is not. That matches
            // source 3 in createProfile.
            useNetwork = true;
            useGps = true;
            usePassive = false;
        }

        // Reset the listeners.
        resetProviders();
    }


    /**
     * Create a location profile for the given profile id.
     * 
     * @return  the new profile, or null for an unknown id.
     */
    public static GLocationProfile createProfile(int profileState)
    {
        LocationProfile profile = null;
        switch (profileState)
        {
            case 0:
            {
                // Create the location profile.
                profile = new LocationProfile();
                profile.setProfile(profileState);
                profile.setMode(1);
                profile.setSource(3);
                profile.setPriority(100);
                profile.setDistance(0);
                profile.setFrequency(0);
            }
            break;

            case 1:
            {
                // Create the location profile.
                profile = new LocationProfile();
                profile.setProfile(profileState);
                profile.setMode(0);
                profile.setSource(3);
                profile.setPriority(100);
                profile.setDistance(0);
                profile.setFrequency(0);
            }
            break;

            case 2:
            {
                // Create the location profile.
                profile = new LocationProfile();
                profile.setProfile(profileState);
                profile.setMode(0);
                profile.setSource(3);
                profile.setPriority(100);
                profile.setDistance(0);
                profile.setFrequency(0);
            }
            break;

            case 3:
            {
                // Create the location profile.
                profile = new LocationProfile();
                profile.setProfile(profileState);
                profile.setMode(0);
                profile.setSource(3);
                profile.setPriority(100);
                profile.setDistance(0);
                profile.setFrequency(0);
            }
            break;
        }

        // Return the profile.
        return profile;
    }


    /**
     * Returns the best last-known fix across all enabled providers, ranked by isBetterLocation.
     * Returns null without location permission or when no provider has a fix.
     */
    @Override
    public GLocation getLastKnownLocation()
    {
        // Make sure we have permission.
        if (!hasLocationPermission(context))
        {
            return null;
        }

        Location location = null;
        try
        {
            // Pull the location manager.
            LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = manager.getProviders(true);

            // Pull the last known location.
            for (Iterator<String> it = providers.iterator(); it.hasNext();)
            {
                Location newLocation = manager.getLastKnownLocation(it.next());
                // The loop starts from a null location, so the first non-null fix is taken and
                // later ones must beat it.
                if ((newLocation != null) && isBetterLocation(newLocation, location))
                {
                    location = newLocation;
                }
            }
        }
        catch (Throwable ex)
        {
            // Keep whatever was found before the failure.
        }
        return location != null ? toGLocation(location) : null;
    }


    @Override
    public boolean isLocationServicesEnabled()
    {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // On P and later the system-wide location switch is read directly. Earlier releases count
        // location as enabled when at least one provider other than passive is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return manager.isLocationEnabled();
        }
        else
        {
            List<String> providers = manager.getProviders(true);
            return (providers.size() > (providers.contains(LocationManager.PASSIVE_PROVIDER) ? 1 : 0));
        }
    }


    @Override
    public int getLocationPermission()
    {
        return Platform.getLocationPermission(context);
    }


    @Override
    public int getLocationAccuracyAuth()
    {
        return 0;
    }


    /**
     * Only acts while stopped, because locationManager doubles as the running flag. Without
     * permission, nothing starts, and a retry is scheduled 15 seconds later through the permission
     * timer.
     */
    @Override
    public void start()
    {
        // Make sure not running.
        if (null == locationManager)
        {
            // Check if we have permission.
            if (!hasLocationPermission(context))
            {
                // Start the timer to check again.
                startPermissionTimer(this);
                return;
            }

            try
            {
                // Save off the location manager.
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                // Create the listener objects and attempt to start them.
                startGpsListener();
                startNetworkListener();
                startPassiveListener();
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
                stop();
            }
        }
    }


    /**
     * The permission timer is cancelled even when not running, so a pending retry cannot call
     * start() after stop().
     */
    @Override
    public void stop()
    {
        // Stop the permission timer.
        stopPermissionTimer();

        // Make sure running.
        if (null != locationManager)
        {
            try
            {
                // Stop the listener objects.
                stopNetworkListener();
                stopGpsListener();
                stopPassiveListener();
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
            locationManager = null;
        }
    }


    @Override
    public boolean isStarted()
    {
        return (locationManager != null);
    }


    @Override
    public void setLocationListener(GLocationListener listener)
    {
        this.listener = listener;
    }


    /**
     * Fields the platform location lacks become NaN rather than 0. Vertical accuracy is always NaN
     * here.
     */
    public static GLocation toGLocation(Location platformLoc)
    {
        // All location objects need this data.
        long timestamp = platformLoc.getTime();
        double lat = platformLoc.getLatitude();
        double lng = platformLoc.getLongitude();
        float  speed = platformLoc.hasSpeed() ? platformLoc.getSpeed() : Float.NaN;
        float  bearing = platformLoc.hasBearing() ? platformLoc.getBearing() : Float.NaN;
        float  altitude = platformLoc.hasAltitude() ? (float)platformLoc.getAltitude() : Float.NaN;
        float  hAccuracy = platformLoc.hasAccuracy() ? platformLoc.getAccuracy() : Float.NaN;
        float  vAccuracy = Float.NaN;

        return new com.briroto.android.lib.Location(
            timestamp, lat, lng, speed, bearing, altitude, hAccuracy, vAccuracy);
    }

    /**
     * Either fine or coarse permission is enough to run.
     */
    public static boolean hasLocationPermission(Context context)
    {
        boolean hasFine = HalContextHolder.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasFine)
        {
            return true;
        }

        // Check if we have coarse.
        boolean hasCoarse = HalContextHolder.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasCoarse)
        {
            return true;
        }

        return false;
    }



    /*--------------------------------------------------------------------*/
    /*                           PlatformLocationProvider                     */
    /*--------------------------------------------------------------------*/



    private void setState(int state)
    {
        // The listener is told only about real changes. It is copied to a local first, so a
        // concurrent setLocationListener(null) cannot null it between the check and the call.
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
     * Combines the network and gps states into one. Equal states pass through unchanged. Otherwise
     * 3 wins over everything, then 1, and any other mix becomes 4. For example, network 2 with gps
     * 4 gives 4.
     */
    private void updateState()
    {
        // Set this providers state to the aggregated value from the
        // network and gps providers. If they are in the same state just return
        // that state, otherwise attempt to find the most appropriate.
        if (networkState == gpsState)
        {
            setState(gpsState);
        }
        else if ((3 == networkState) || (3 == gpsState))
        {
            setState(3);
        }
        else if ((1 == networkState) || (1 == gpsState))
        {
            setState(1);
        }
        else
        {
            setState(4);
        }
    }

    /**
     * A fix more than two minutes newer always wins, and one more than two minutes older always
     * loses. Inside that window, a more accurate fix wins. So does a newer one that is no less
     * accurate, or a newer one from the same provider that is at most 200 units less accurate.
     */
    protected boolean isBetterLocation(Location newLocation, Location oldLocation)
    {
        if (null == oldLocation)
        {
            return true;
        }

        // See if this location is more than MAX_TIME_DELTA_MS newer
        // than the passed in location.
        boolean significantlyNewer = (newLocation.getTime() > oldLocation.getTime() + MAX_TIME_DELTA_MS);

        // See if this location was generated more than MAX_TIME_DELTA_MS before
        // the passed in location.
        boolean significantlyOlder = (newLocation.getTime() < oldLocation.getTime() - MAX_TIME_DELTA_MS);

        // See if this location is newer than the passed in location.
        boolean isNewer = newLocation.getTime() > oldLocation.getTime();

        // If the newer location is more than MAX_TIME_DELTA_MS in the
        // future then this is probably a new fix.
        if (significantlyNewer)
        {
            return true;
        }

        // If older is more than MAX_TIME_DELTA_MS older than the provided
        // older location, then don't accept it.
        if (significantlyOlder)
        {
            return false;
        }

        // Check the accuracy value.
        int accuracyDelta = (int)(newLocation.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if they are from the same provider.
        boolean isFromSameProvider = providersEqual(newLocation.getProvider(), oldLocation.getProvider());

        // Determine if this is a better location.
        if (isMoreAccurate)
        {
            return true;
        }
        else if (isNewer && !isLessAccurate)
        {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            return true;
        }
        return false;
    }

    /**
     * Stops every listener and, if running, starts them again with the current use flags. Network
     * stays off while gpsFixed is true.
     */
    protected void resetProviders()
    {
        // Stop and cleanup all the providers.
        stopGpsListener();
        stopNetworkListener();
        stopPassiveListener();
        lastLocation = null;

        // Make sure the providers are active.
        if (locationManager != null)
        {
            // Start up the providers.
            startGpsListener();
            startNetworkListener();
            startPassiveListener();
        }
    }

    protected void startPermissionTimer(GLocationProvider provider)
    {
        // If the permission timer does not exist
        if (null == permissionTimer)
        {
            // Create the timer object.
            Debug.log(1, "[LocationProvider] Starting permission timer");
            permissionTimer = new PermissionTimer(provider);
            // If the post is rejected, the field is cleared so a later call can try again rather
            // than being blocked by a timer that will never run.
            if (!handler.postDelayed(permissionTimer, 15000L))
            {
                permissionTimer = null;
            }
        }
    }

    protected void stopPermissionTimer()
    {
        if (permissionTimer != null)
        {
            Debug.log(1, "[LocationProvider] Stopping permission timer");
            handler.removeCallbacks(permissionTimer);
            permissionTimer = null;
        }
    }

    protected void startGpsIdleTimer()
    {
        // If the gps timer does not exist
        if (null == gpsIdleTimer)
        {
            // Create the timer object.
            Debug.log(1, "[LocationProvider] Starting location timer");
            gpsIdleTimer = new GpsIdleTimer();
            // Ten seconds after gps becomes unavailable, the idle timer clears gpsFixed and brings
            // the network listener back.
            if (!handler.postDelayed(gpsIdleTimer, 10000L))
            {
                gpsIdleTimer = null;
            }
        }
    }

    protected void stopGpsIdleTimer()
    {
        if (gpsIdleTimer != null)
        {
            Debug.log(1, "[LocationProvider] Stopping location timer");
            handler.removeCallbacks(gpsIdleTimer);
            gpsIdleTimer = null;
        }
    }

    protected void setNetworkState(int state)
    {
        if (state != networkState)
        {
            // Ignore a drop back to stopped once a fix has been seen.
            if ((state == 1) && (networkState == 3))
            {
                return;
            }

            // Change state.
            networkState = state;

            // Update state.
            updateState();
        }
    }

    protected void startNetworkListener()
    {
        // If not already started, attempt to start it.
        if (!gpsFixed && null == networkListener && useNetwork)
        {
            networkListener = new NetworkListener();
            networkListener.startUpdates(locationManager, 0, 0);
        }
    }

    protected void stopNetworkListener()
    {
        if (null != networkListener)
        {
            networkListener.stopUpdates(locationManager);
            networkListener = null;
        }
    }

    protected void startPassiveListener()
    {
        // If not already started, attempt to start it.
        if (null == passiveListener && usePassive)
        {
            passiveListener = new PassiveListener();
            passiveListener.startUpdates(locationManager, 0, 0);
        }
    }

    protected void stopPassiveListener()
    {
        if (null != passiveListener)
        {
            passiveListener.stopUpdates(locationManager);
            passiveListener = null;
        }
    }

    protected void setGpsState(int state)
    {
        if (state != gpsState)
        {
            // Ignore a drop back to stopped once a fix has been seen.
            if ((state == 1) && (gpsState == 3))
            {
                return;
            }

            // Change state.
            gpsState = state;

            // Update state.
            updateState();
        }
    }

    protected void startGpsListener()
    {
        // If not already started, attempt to start it.
        if (null == gpsListener && useGps)
        {
            long frequency = 0;
            float distance = 0.0f;
            // Only gps updates follow the profile's frequency and distance. Network and passive
            // always request 0 and 0.
            if (profile != null)
            {
                frequency = profile.getFrequency();
                distance = (float)profile.getDistance();
            }

            // Attempt to start the provider.
            gpsListener = new GpsListener();
            gpsListener.startUpdates(locationManager, frequency, distance);
        }
    }

    protected void stopGpsListener()
    {
        if (null != gpsListener)
        {
            gpsListener.stopUpdates(locationManager);
            gpsListener = null;
        }
    }

    /**
     * Forwards a fix only when a listener is set and the fix beats lastLocation. The return value
     * tells the caller whether it was accepted. The provider argument is not used here.
     */
    protected boolean onNewLocation(String provider, Location newLocation)
    {
        // Make sure the listener is set.
        if (null == listener)
        {
            // We'll do nothing without a listener.
            return false;
        }

        // Attempt to pick the best location.
        if (!isBetterLocation(newLocation, lastLocation))
        {
            return false;
        }

        // Save off the last location.
        lastLocation = newLocation;

        // Convert to a GLocation.
        GLocation temp = toGLocation(newLocation);
        listener.locationChanged(temp);
        return true;
    }

    private boolean providersEqual(String str1, String str2)
    {
        // This compares null-safely, so two fixes with no provider count as the same provider.
        if (str1 == null) {
            return (str2 == null);
        } else {
            return str1.equals(str2);
        }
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
            // The field is cleared before the check, so startPermissionTimer can post a fresh
            // retry. With permission granted, start() runs on the owning provider.
            permissionTimer = null;

            // Check if we have permission.
            if (!hasLocationPermission(context))
            {
                // Start the timer to check again.
                startPermissionTimer(provider);
            }
            else
            {
                provider.start();
            }
        }
    }

    private class GpsIdleTimer implements Runnable
    {
        @Override
        public void run()
        {
            // Timer fired.
            Debug.log(1, "[GpsIdleTimer] Location timer fired");
            // The field is cleared so a later loss of gps can post the timer again.
            gpsIdleTimer = null;

            // If we haven't seen a gps fix in a while, turn on the network provider.
            gpsFixed = false;
            startNetworkListener();
        }
    }

    private class GpsListener implements android.location.LocationListener
    {
        protected boolean active = false;

        protected boolean startUpdates(LocationManager manager, long frequency, float distance)
        {
            try
            {
                if (!active)
                {
                    // Make sure we never try to start it without permission.
                    if (!hasLocationPermission(context))
                    {
                        return false;
                    }

                    // Start the updates.
                    active = true;
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, frequency, distance, this);
                }
            }
            catch (Throwable ex)
            {
                active = false;
                Debug.ex(ex, false);
            }
            return active;
        }

        protected void stopUpdates(LocationManager manager)
        {
            if (active)
            {
                try
                {
                    manager.removeUpdates(this);
                    Debug.log(3, "[ProviderGps::stop] Updates removed");
                }
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }

                active = false;
                // The field is written directly, without going through setGpsState. The aggregated
                // state is not recomputed and the listener is not told.
                gpsState = 1;
            }

            // Stop the timeout.
            stopGpsIdleTimer();
            gpsFixed = false;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            try
            {
                if ((null != location) && onNewLocation("GPS", location))
                {
                    // We've got a good fix, make sure we're set to live.
                    setGpsState(3);
                    stopGpsIdleTimer();
                    gpsFixed = true;
                    stopNetworkListener();
                }
            }
            catch (Throwable ex)
            {
                // Keep exceptions from propagating back into the platform.
                Debug.ex(ex, false);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Debug.log(3, "[ProviderGps::onProviderDisabled] - "+provider);
            // Only a running listener arms the idle timer. That timer later re-enables network.
            if (active)
            {
                startGpsIdleTimer();
            }
            setGpsState(2);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Debug.log(3, "[ProviderGps::onProviderEnabled] - "+provider);
            setGpsState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Status codes follow the platform's LocationProvider values: 0 out of service, 1
            // temporarily unavailable, 2 available.
            if (0 == status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, "+provider);
                setGpsState(4);
            }
            else if (1 == status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, "+provider);
                setGpsState(4);
            }
            else if (2 == status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - AVAILABLE, "+provider);
                setGpsState(1);
            }
            else
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - UNKNOWN("+status+"), "+provider);
            }

            // If no longer available setup the timer to turn off.
            if (2 != status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] Not AVAILABLE");
                if (active)
                {
                    startGpsIdleTimer();
                }
            }
        }
    }

    private class PassiveListener implements android.location.LocationListener
    {
        protected boolean active = false;

        /**
         * Unlike gps, the permission check runs even when already active, and it returns false in
         * that case.
         */
        protected boolean startUpdates(LocationManager manager, int frequency, int distance)
        {
            try
            {
                // Make sure we never try to start it without permission.
                if (!hasLocationPermission(context))
                {
                    return false;
                }

                // Start the updates.
                if (!active)
                {
                    active = true;
                    manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, frequency, distance, this);
                }
            }
            catch (Throwable ex)
            {
                active = false;
                Debug.ex(ex, false);
            }
            return active;
        }

        protected void stopUpdates(LocationManager manager)
        {
            if (active)
            {
                try
                {
                    manager.removeUpdates(this);
                }
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }
                active = false;
            }
        }

        @Override
        public void onLocationChanged(Location currentLoc)
        {
            try
            {
                if (null != currentLoc)
                {
                    onNewLocation("PASSIVE", currentLoc);
                }
            }
            catch (Throwable ex)
            {
                // Keep exceptions from propagating back into the platform.
                Debug.ex(ex, false);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Debug.log(3, "[ProviderPassive::onProviderDisabled] - "+provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Debug.log(3, "[ProviderPassive::onProviderEnabled] - "+provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (0 == status)
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, "+provider);
            }
            else if (1 == status)
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, "+provider);
            }
            else if (2 == status)
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - AVAILABLE, "+provider);
            }
            else
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - UNKNOWN("+status+"), "+provider);
            }
        }
    }

    private class NetworkListener implements android.location.LocationListener
    {
        protected boolean active = false;

        protected boolean startUpdates(LocationManager manager, int frequency, int distance)
        {
            // Make sure we never try to start it without permission.
            if (!hasLocationPermission(context))
            {
                return false;
            }

            try
            {
                // Start the updates.
                if (!active)
                {
                    active = true;
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, frequency, distance, this);
                }
            }
            catch (Throwable ex)
            {
                active = false;
                Debug.ex(ex, false);
            }
            return active;
        }

        protected void stopUpdates(LocationManager manager)
        {
            if (active)
            {
                try
                {
                    manager.removeUpdates(this);
                }
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }
                active = false;
                // The field is written directly, without going through setNetworkState. The
                // aggregated state is not recomputed.
                networkState = 1;
            }
        }

        @Override
        public void onLocationChanged(Location currentLoc)
        {
            try
            {
                if ((null != currentLoc) && onNewLocation("NETWORK", currentLoc))
                {
                    // We've got a good fix, make sure we're set to live.
                    setNetworkState(3);
                }
            }
            catch (Throwable ex)
            {
                // Keep exceptions from propagating back into the platform.
                Debug.ex(ex, false);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Debug.log(3, "[ProviderNetwork::onProviderDisabled] - "+provider);
            setNetworkState(2);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Debug.log(3, "[ProviderNetwork::onProviderEnabled] - "+provider);
            setNetworkState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (0 == status)
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, "+provider);
                setNetworkState(4);
            }
            else if (1 == status)
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, "+provider);
                setNetworkState(4);
            }
            else if (2 == status)
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - AVAILABLE, "+provider);
                setNetworkState(1);
            }
            else
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - UNKNOWN("+status+"), "+provider);
            }
        }
    }



    /*--------------------------------------------------------------------*/
    /*                           Object Overrides                         */
    /*--------------------------------------------------------------------*/

    @Override
    public String toString()
    {
        return "com.briroto.android.hal.LocationProvider";
    }

}
