/*
 * Watches places as regions and reports a place to the PlaceListener once the device has stayed
 * far enough from it for long enough. start creates the tables and registers for location events.
 * Each location update recomputes every region's distance and runs checkRadii, and a handler task
 * repeats checkRadii every 5 seconds while regions exist. Location tracking starts when the first
 * region is added and stops, with the timer cancelled, when the last one is removed. A triggered
 * region is removed before its place is fired, so the place is then forgotten. Distance and time
 * thresholds come from the "profile" passed to decode.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class GeoFenceManager implements PlaceTracker
{
    /**
     * Interval in milliseconds between periodic radius checks.
     */
    public static final long RADIUS_CHECK_INTERVAL_MS = 5000L;

    public GeoFenceManager()
    {
    }

    private void scheduleCheck()
    {
        // Only one check task is posted at a time; adding more regions while it exists does not
        // post another.
        if (null == _checkTask)
        {
            _checkTask = new RadiusCheckTask(Helpers.wrapThis(this));
            _handler.postDelayed(_checkTask, 5000L);
        }
    }

    private void addRegion(GPlace place)
    {
        // The key joins latitude and longitude with no separator: latitude 1.5 and longitude 2.0
        // give "region:1.52.0". Two places at the same coordinates share a key, so the second
        // replaces the first in both tables.
        String key = new StringBuilder(32).append("region:")
                   .append(place.getLatitude()).append(place.getLongitude()).toString();

        RegionImpl region = new RegionImpl(place.getLatitude(), place.getLongitude(), 25.0, 3.0, key);
        // Starting at distance 0 keeps a new region below the default 25 minimum radius until a
        // real location is measured.
        region.distance = 0.0f;

        _places.put(key, place);
        _regions.put(key, region);

        // Location updates start only on the change from zero regions to one.
        if (1 == _regions.size())
        {
            _locationManager.startLocation();
        }

        // When a fix is already known, distances for every region, including the new one, are
        // computed at once, and this also runs checkRadii.
        GLocation lastLocation = _lastLocation;
        if (null != lastLocation)
        {
            updateDistances(lastLocation);
        }

        scheduleCheck();
    }

    private void cancelCheck()
    {
        Runnable checkTask = _checkTask;
        if (null != checkTask)
        {
            _handler.cancel(checkTask);

            // Clearing the reference lets scheduleCheck post a fresh task when a region is added
            // later.
            _checkTask = null;
        }
    }

    private void removeRegion(GRegion region)
    {
        if (null == region)
        {
            return;
        }

        _regions.remove(region.getId());
        _places.remove(region.getId());

        // Once the last region is gone, location updates stop and the periodic check is cancelled.
        if (0 == _regions.size())
        {
            _locationManager.stopLocation(false);

            cancelCheck();
        }
    }

    public void updateDistances(GLocation loc)
    {
        long currentTime = Concurrent.getTime();

        Enumeration<String> keys = _regions.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            RegionImpl region = (RegionImpl) _regions.get(key);

            region.distance = loc.distanceTo(region);

            // Take the fix's horizontal accuracy off the distance when it is known.
            if (loc.hasHAccuracy())
            {
                // For example, a 20 distance with 30 accuracy gives -10, which is below every
                // level's required distance, so an imprecise fix counts as near and resets the
                // level timers.
                region.distance -= loc.getHAccuracy();
            }

            float distance = region.distance;
            // measuredDistance only ever grows here; it keeps the farthest distance seen for this
            // region.
            if (distance > region.measuredDistance)
            {
                region.measuredDistance = distance;
            }
        }

        // Every region's distance is refreshed before checkRadii runs with the same timestamp.
        checkRadii(currentTime);
    }

    public void handleRegionTrigger(GRegion region)
    {
        if (null == region)
        {
            return;
        }

        // The place must be looked up before removeRegion drops it from _places; in the other
        // order the trigger would find no place.
        GPlace place = _places.get(region.getId());
        removeRegion(region);

        if (null == place)
        {
            return;
        }

        fireRegionTrigger(place);
    }

    /**
     * Called by the check task to post itself again after the check interval.
     */
    public void rescheduleCheck()
    {
        Runnable checkTask = _checkTask;
        if (null != checkTask)
        {
            // If cancelCheck has already cleared the task, nothing is reposted and the cycle ends.
            _handler.postDelayed(checkTask, 5000L);
        }
    }

    private static class RadiusCheckTask implements Runnable
    {
        public RadiusCheckTask(GeoFenceManager geoFence)
        {
            _geoFence = geoFence;
        }

        @Override
        public void run()
        {
            long currentTime = Concurrent.getTime();
            // The check runs first and the task then posts itself again for the next interval.
            _geoFence.checkRadii(currentTime);
            _geoFence.rescheduleCheck();
        }

        private GeoFenceManager _geoFence;
    }

    private static class LocationEventListener implements GEventListener
    {
        public void register(GBriroto briroto, GeoFenceManager geofence)
        {
            _briroto = briroto;
            _geoFence = geofence;
            briroto.addListener(createListener());
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object object)
        {
            // Location update event.
            if (1 == type1 && 0 != (type2 & 0x100))
            {
                _geoFence.updateLocation();
            }
        }

        protected GEventListener createListener()
        {
            return Helpers.wrapThis(this);
        }

        public void stop()
        {
            _briroto.removeListener(createListener());
        }

        private GBriroto _briroto;
        private GeoFenceManager _geoFence;
    }

    public void checkRadii(long currentTime)
    {
        GVector<GRegion> deadRegions = null;

        Enumeration<String> keys = _regions.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            RegionImpl checkRegion = (RegionImpl) _regions.get(key);

            // A region whose timer has passed skips the level loop and is collected for removal.
            if (!checkRegion.levelTimerPassed)
            {
                // Each level needs a larger distance but a shorter time outside it to trigger.
                for (int j = 0; j < 8; ++j)
                {
                    long timer = _minimumRadiusTimer;
                    // With the defaults (timer 120000, minimum 25, step 25), level 0 needs
                    // distance 25 held for 120000, level 1 needs 50 for 102857, and level 7 needs
                    // 200 for 0. At 200 or more the region therefore triggers on its first check.
                    long timeToTrigger = (long)(timer - j * (timer / 7.0f));
                    float requiredDistance = _minimumRadius + j * _stepRadius;

                    if (checkRegion.distance >= requiredDistance)
                    {
                        long[] times = checkRegion.levelStartTimes;
                        // The first check beyond a level records its start time, so timeInRange
                        // starts at 0 and grows on later checks.
                        if (0 == times[j])
                        {
                            times[j] = currentTime;
                        }

                        long timeInRange = (currentTime - times[j]);
                        if (timeInRange >= timeToTrigger)
                        {
                            checkRegion.levelTimerPassed = true;
                            break;
                        }
                    }
                    else
                    {
                        // Dropping below a level's distance resets its start, so the time away
                        // must be continuous to trigger.
                        checkRegion.levelStartTimes[j] = 0;
                    }
                }
            }

            // Triggered regions are gathered here and handled after the loop, so _regions is not
            // changed while its keys are being enumerated.
            if (checkRegion.levelTimerPassed)
            {
                if (null == deadRegions)
                {
                    deadRegions = new GVector<GRegion>();
                }
                deadRegions.addElement(checkRegion);
            }
        }

        if (null != deadRegions)
        {
            int count = deadRegions.size();
            for (int k = 0; k < count; ++k)
            {
                this.handleRegionTrigger(deadRegions.elementAt(k));
            }
        }
    }

    @Override
    public void decode(GPrimitive data)
    {
        // Each of the three settings is replaced only when its key is present; missing keys keep
        // the current values, which default to 25, 25 and 120000.
        if (data.hasKey(CoreFactory.createString("profile")))
        {
            GPrimitive profile = data.get(CoreFactory.createString("profile"));

            if (profile.hasKey(CoreFactory.createString("minimum_radius")))
            {
                _minimumRadius = profile.getLong(CoreFactory.createString("minimum_radius"));
            }

            if (profile.hasKey(CoreFactory.createString("step_radius")))
            {
                _stepRadius = profile.getLong(CoreFactory.createString("step_radius"));
            }

            if (profile.hasKey(CoreFactory.createString("minimum_radius_timer")))
            {
                _minimumRadiusTimer = profile.getLong(CoreFactory.createString("minimum_radius_timer"));
            }
        }
    }

    public void updateLocation()
    {
        GLocation location = _locationManager.getLocation();
        // The fix is stored even when null, and addRegion then skips its immediate distance
        // update.
        _lastLocation = location;
        if (null != location)
        {
            updateDistances(location);
        }
    }

    public void fireRegionTrigger(GPlace place)
    {
        PlaceListener listener = _listener;
        if (null != listener)
        {
            listener.onPlace(place);
        }
    }

    @Override
    public void start(GBriroto briroto)
    {
        // start must run before any place is added, because the tables, handler and location
        // manager are only set here.
        _places = new GHashtable<String, GPlace>();
        _regions = new GHashtable<String, GRegion>();
        _briroto = briroto;
        _handler = briroto.getHandler();
        _locationManager = (GLocationManagerPrivate) briroto.getLocationManager();
        _locationListener = new LocationEventListener();
        _locationListener.register(_briroto, Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        // reset runs while the tables still exist, so removing the last region stops location and
        // cancels the check before the tables are dropped.
        reset();
        _places = null;
        _regions = null;
        _locationListener.stop();
        _locationListener = null;
        _briroto = null;
    }

    @Override
    public void removePlace(GPlace place)
    {
        GRegion region = null;

        Enumeration<String> keys = _places.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            GPlace checkPlace = _places.get(key);
            // Matching uses exact coordinate equality. When nothing matches, region stays null and
            // removeRegion returns without change.
            if (checkPlace.getLatitude() == place.getLatitude() &&
                checkPlace.getLongitude() == place.getLongitude())
            {
                region = _regions.get(key);
                break;
            }
        }

        removeRegion(region);
    }

    @Override
    public void reset()
    {
        Enumeration<String> keys = _regions.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            // Each region goes through removeRegion, so removing the last one stops location and
            // cancels the timer.
            removeRegion(_regions.get(key));
        }
    }

    @Override
    public void setCallback(PlaceListener listener)
    {
        _listener = listener;
    }

    @Override
    public void addPlace(GPlace place)
    {
        if (null == place)
        {
            return;
        }

        addRegion(place);
    }

    private PlaceListener _listener;
    private GBriroto _briroto;
    private GLocationManagerPrivate _locationManager;
    private GHashtable<String, GPlace> _places;
    private GHashtable<String, GRegion> _regions;
    private GLocation _lastLocation;
    private Runnable _checkTask;
    private GHandler _handler;
    private LocationEventListener _locationListener;
    /**
     * Level j requires _minimumRadius + j * _stepRadius and _minimumRadiusTimer reduced by j
     * sevenths of itself.
     */
    private long _minimumRadius = 25;
    private long _stepRadius = 25;
    private long _minimumRadiusTimer = 120000;
}
