package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;

/**
 * Location provider that simulates movement along a sine curve around a base location.
 */
public class SineLocationProvider implements GLocationProvider
{
    /**
     * Runnable posted to the handler for each simulated fix; it only forwards to the provider, so
     * the provider decides whether another tick is scheduled.
     */
    public static class LocationUpdateTask implements Runnable
    {
        public LocationUpdateTask(SineLocationProvider provider)
        {
            _provider = provider;
        }

        public void run()
        {
            _provider.locationUpdated();
        }

        private SineLocationProvider _provider;
    }

    /**
     * Constructor for the location provider.
     */
    public SineLocationProvider(GHandler handler)
    {
        _handler = handler;
        // Default base point used when no base location is given; timestamp 0 and the NaN fields
        // mean only latitude and longitude are meaningful.
        _baseLocation = CoreFactory.createLocation(
            0,
            47.620635,
            -122.349254,
            Float.NaN,
            Float.NaN,
            Float.NaN,
            Float.NaN,
            Float.NaN);
        _running = false;

        // Origin of the simulated path; every fix is computed from the time elapsed since
        // construction, not since start().
        _startTime = Concurrent.getTime();
    }

    /**
     * Additional constructor for the location provider.
     */
    public SineLocationProvider(GHandler handler, GLocation baseLocation)
    {
        _handler = handler;
        _baseLocation = baseLocation;
        _running = false;

        _startTime = Concurrent.getTime();
    }

    /**
     * Simulate a location provider update.
     */
    public void locationUpdated()
    {
        // A tick that fires after stop() clears the pending task and does not reschedule, which
        // ends the loop.
        if (!_running)
        {
            _pendingUpdate = null;
            return;
        }

        if (_listener != null)
        {
            long currentTime = Concurrent.getTime();
            // Scales elapsed milliseconds so that the sine completes one full cycle every 42000
            // ms; e.g. 21000 ms elapsed gives delta of about pi.
            double delta = (((double) (currentTime - _startTime)) * 3.14159265) / 21000.0;

            // Latitude oscillates within plus or minus 0.001 degrees of the base point.
            double latitude = _baseLocation.getLatitude() + (Math.sin(delta) / 1000.0);
            // Longitude grows without bound, about 0.00015 degrees per second, so the track drifts
            // east for as long as the provider runs.
            double longitude = _baseLocation.getLongitude() + ((delta) / 1000.0);
            // Bearing swings between 45 and 135 degrees, following the slope of the sine path.
            float bearing = (float) (Math.cos(delta) * -45.0) + 90.0f;

            _lastLocation = new Location(
                currentTime,
                latitude,
                longitude,
                10.0f,
                bearing,
                0.0f,
                3.0f,
                3.0f);

            _listener.locationChanged(_lastLocation);
        }

        // The task is reused across ticks; it is recreated only when a tick ran after being
        // cleared.
        if (_pendingUpdate == null)
        {
            _pendingUpdate = new LocationUpdateTask(Helpers.wrapThis(this));
        }

        // Reschedules even with no listener set, so ticks keep coming once one is attached.
        _handler.postDelayed(_pendingUpdate, 1000);
    }

    /**
     * Sets the listener object for the location provider.
     */
    public void setLocationListener(GLocationListener listener)
    {
        _listener = listener;
    }

    /**
     * Apply an updated configuration profile for the location provider.
     */
    public void applyProfile(GLocationProfile profile)
    {
    }

    /**
     * Start the client's usage of the location provider.
     */
    public void start()
    {
        if (_running)
            return;

        _running = true;

        // A fresh task on each start, so a task cancelled by stop() is never reused.
        _pendingUpdate = new LocationUpdateTask(Helpers.wrapThis(this));
        _handler.postDelayed(_pendingUpdate, 1000);
    }

    /**
     * Stop the client's usage of the location provider.
     */
    public void stop()
    {
        if (!_running)
            return;

        _running = false;

        // Cancelling here is what stops the loop when stop() comes between ticks.
        if (_pendingUpdate != null)
        {
            _handler.cancel(_pendingUpdate);
            _pendingUpdate = null;
        }
    }

    /**
     * Retrieve the running state of the client.
     * @return true if the client is using the location provider.
     */
    public boolean isStarted()
    {
        return _running;
    }

    /**
     * Check entity location services status and permissions.
     * @return true if entity location services are enabled.
     */
    public boolean isLocationServicesEnabled()
    {
        return true;
    }

    /**
     * Get the set of permissions the client has for location services.
     * @return the integer set of permissions (see {@link GLocationProvider}).
     */
    public int getLocationPermission()
    {
        // Fixed permission value; the simulator always reports itself as authorized.
        return 3;
    }

    /**
     * Get the level of accuracy the client has been authorized for.
     *
     * @return the integer accuracy level (see {@link GLocationProvider}).
     */
    public int getLocationAccuracyAuth()
    {
        return 0;
    }

    /**
     *  Returns the most recent known location fix.
     *
     *  @return A {@link GLocation} containing latitude/longitude/altitude etc. with timestamp.
     */
    public GLocation getLastKnownLocation()
    {
        return _lastLocation;
    }

    private GLocation      _lastLocation;
    private Runnable       _pendingUpdate;
    private GHandler       _handler;
    private GLocation      _baseLocation;
    private long           _startTime;
    private boolean        _running;
    private GLocationListener _listener;
}
