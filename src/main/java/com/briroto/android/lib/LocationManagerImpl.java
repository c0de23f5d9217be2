package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

class LocationManagerImpl implements GLocationManagerPrivate
{
    private static final int BASE_ACCURACY_THRESHOLD = 200;     // 200m
    private static final int ACCURACY_FACTOR = 2;               // 2x accuracy threshold
    private static final int ACCURACY_LIMIT = 100;              // Value to use if accuracy is not within usable limits
    private static final long MAX_LOCATION_AGE_MS = 30 * 60 * 1000;  // 30mins

    private GLocationProvider m_locationProvider;
    private GProximityProvider m_proximityProvider;
    private GBatteryManagerPrivate m_batteryManager;
    private CommonSink m_eventSink;
    private GBrirotoPrivate m_briroto;
    private GCorrectedTime m_correctedTime;
    private int m_startCount;
    private GVector<GLocationProfile> m_profiles;
    private GLocationProfile m_currentProfile;
    private int m_profileIndex;
    private SettingsChangeListener m_settingsListener;
    private GLocation m_lastLocation;
    private double m_accuracyThreshold;
    private boolean m_filteringEnabled = true;
    private boolean m_hasFix = false;
    private int m_locationState;
    private boolean m_running;

    private static class SettingsChangeListener implements GEventListener
    {
        @Override
        public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
        {
            // Settings changed
            if ((events & 2) != 0)
            {
                ((GBrirotoPrivate)briroto).startStopLocation();
            }
        }
    }

		private static class LocationDeliveryTask implements Runnable
		{
			private LocationManagerImpl m_manager;
			private GLocation m_loc;
			private boolean m_accepted;
			
			public LocationDeliveryTask(LocationManagerImpl manager, GLocation loc, boolean accepted)
			{
				m_manager = manager;
				m_loc = loc;
				m_accepted = accepted;
			}
			
			@Override
			public void run()
			{
				m_manager.handleLocation(m_loc, m_accepted);
			}
		}
	
    public LocationManagerImpl()
    {
        // Create event sink
        m_eventSink = new CommonSink(Helpers.staticString("LocationManager"));

        // Initialize some state
        m_startCount = 0;
        m_locationState = 1;
        m_running = false;

        // Initialize profiles
        resetProfiles();

        initAccuracyThreshold();
    }

    //
    // GEventSink implementation
    //

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_eventSink.addListener(listener);
    }

    @Override
    public void associateContext(long id, Object context)
    {
        m_eventSink.associateContext(id, context);
    }

    @Override
    public void clearContext(long id)
    {
        m_eventSink.clearContext(id);
    }

    @Override
    public void deriveContext(GEventSink context)
    {
        m_eventSink.deriveContext(context);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        m_eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_eventSink.getListeners();
    }

    @Override
    public Object getContext(long id)
    {
        return m_eventSink.getContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_eventSink.getContextKeys();
    }

    @Override
    public boolean hasContext(long id)
    {
        return m_eventSink.hasContext(id);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_eventSink.removeListener(listener);
    }

    //
    // GLocationManager implementation
    //

    @Override
    public GLocation getLocation()
    {
        // If we don't have a location and we have a briroto reference, try resolving
        GLocation location = m_lastLocation;
        // With no accepted fix yet, the provider's cached location is returned only if it passes
        // the same usability filter. Before start it returns null.
        if ((location == null) && (m_briroto != null))
        {
            location = m_locationProvider.getLastKnownLocation();
            if (!isLocationUsable(location))
            {
                location = null;
            }
        }
        return location;
    }

    @Override
    public int getLocationAccuracyAuthorization()
    {
        return (null != m_locationProvider ?
				m_locationProvider.getLocationAccuracyAuth() : 0);
    }

    @Override
    public int getLocationPermission()
    {
        return (null != m_locationProvider ?
				m_locationProvider.getLocationPermission() : 0);
    }

    @Override
    public int getLocationState()
    {
        return m_locationState;
    }

    @Override
    public GLocationProfile getProfile(int index)
    {
        GLocationProfile profile = null;
        if ((index >= 0) && (index < m_profiles.size()))
        {
            profile = m_profiles.elementAt(index);
        }
        return profile;
    }

    @Override
    public boolean updateProfile(GLocationProfile profile)
    {
        // Is this a valid profile index?
        int index = profile.getProfile();
        if ((index < 0) || (index >= m_profiles.size()))
        {
            return false;
        }

        m_profiles.setElementAt(profile, index);

        // If we just changed the current profile, apply it
        if (index == m_profileIndex)
        {
            // Does the provided profile equal what we're already using?
            GLocationProfile current = m_currentProfile;
            // An equal profile at the current index is stored, but it is not re-applied.
            if ((current != null) && (current.equals(profile)))
            {
                return true;
            }

            // Apply the newly updated profile
            m_currentProfile = profile;
            applyProfile();
        }
        return true;
    }

    /**
     * Enables or disables location profiles usage by the Briroto SDK.
     * @param enableProfile
     *            Whether or not profiles should be enabled.
     */
    @Override
    public void enableProfiles(boolean enableProfile)
    {
        if (enableProfile)
        {
            // Are profiles already enabled?
            if (m_profiles.size() != 0)
            {
                return;
            }

            // Populate profiles with initial state
            for (int baseProfile = 0; baseProfile < 4; ++baseProfile)
            {
                m_profiles.addElement(HalFactory.createLocationProfile(baseProfile));
            }

            // Update current profile
            updateProfile(true);
        }
        else
        {
            // Are profiles not yet enabled?
            if (m_profiles.size() == 0)
            {
                return;
            }

            // Reset ALL profile-related values and apply
            resetProfiles();
            applyProfile();
        }
    }

    @Override
    public boolean areProfilesEnabled()
    {
        return (m_profiles.size() != 0);
    }

    @Override
    public GLocationProfile getCurrentProfile()
    {
        return m_currentProfile;
    }

    @Override
    public void enableFiltering(boolean filteringEnabled)
    {
        m_filteringEnabled = filteringEnabled;
    }

    @Override
    public boolean isFilteringEnabled()
    {
        return m_filteringEnabled;
    }
		
    @Override
    public int startLocation()
    {
        // If this is the first start, go ahead and tell Briroto to start as well
        if (1 == ++m_startCount)
        {
            // Kick off Briroto processing if we're connected
            GBrirotoPrivate briroto = m_briroto;
            if (null != briroto)
            {
                briroto.startStopLocation();
            }
        }
        Debug.log(1, "[LocationManager.startLocation] Counter: " + Helpers.toString(m_startCount));

        // Return the new reference counter value
        return m_startCount;
    }

    @Override
    public int stopLocation(boolean forceAll)
    {
        // Just leave if we're already at zero
        if (m_startCount == 0)
        {
            return -1;
        }

        // As long as we're not explicitly forcing all references to be removed, just
        // remove one reference
        if (forceAll)
        {
            m_startCount = 0;
        }
        else
        {
            m_startCount--;
        }

        // See if we should stop processing now
        if (0 == m_startCount)
        {
            // Notify Briroto that it should stop
            GBrirotoPrivate briroto = m_briroto;
            if (null != briroto)
            {
                briroto.startStopLocation();
            }
        }
        Debug.log(1, "[LocationManager.stopLocation] Counter: " + Helpers.toString(m_startCount));

        // Return the new reference counter value
        return m_startCount;
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        m_proximityProvider.startMonitoring(region);
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        m_proximityProvider.stopMonitoring(region);
    }

    //
    // GLocationManagerPrivate implementation
    //

    @Override
    public void handleGeofence(String id, int type)
    {
        // Ensure initialized and parameters seem valid (1 = enter, 2 = exit)
        if ((null == m_briroto) || Helpers.isEmpty(id) || (1 != type && 2 != type))
        {
            return;
        }

        m_briroto.getTriggersManager();

        // Only the id is known here, so use a temporary region reference
        GRegion fence = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, id);
        // Type 1 (enter) maps to event 16 and type 2 (exit) to 32, the same codes regionEntered
        // and regionLeft fire.
        int event = (1 == type) ? 16 : 32;
        eventsOccurred(m_briroto, 8, event, fence);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Keep a reference to this briroto instance
        m_briroto = briroto;
        m_correctedTime = briroto.getCorrectedTime();
        m_batteryManager = (GBatteryManagerPrivate)briroto.getBatteryManager();

        // Register with events
        m_settingsListener = new SettingsChangeListener();
        GConfigPrivate config = (GConfigPrivate)briroto.getConfig();
        config.addListener(m_settingsListener);

        // Create appropriate location and proximity providers
        GContextHolder context = briroto.getContextHolder();
        setLocationProvider(HalFactory.createLocationProvider(context.getContext()));

        // Enable Proximity detection
        GProximityProvider proximity = null;
        if (config.useBrirotoProximity())
        {
            proximity = new ProximityMonitor(briroto.getHandler());
        }
        else
        {
            proximity = HalFactory.createProximityProvider(context.getContext());
        }
        setProximityProvider(proximity);
    }

    @Override
    public void startStopLocation(boolean active)
    {
        // Leave if this manager has already been cleared out
        if (null == m_briroto)
        {
            return;
        }

        // Adjust the location manager for this new state
        updateLocationRunning(active);
        updateProfile(false);
    }

    @Override
    public boolean shouldStartLocationManager(int profile, boolean active)
    {
        // The battery must be OK. Beyond that, the provider runs when the caller reports active,
        // or when profile mode 0 is paired with outstanding start requests.
        return m_batteryManager.isBatteryOk() &&
               ((((0 == profile) && (m_startCount > 0))) || active);
    }

    @Override
    public GLocationProvider getLocationProvider()
    {
        return m_locationProvider;
    }

    @Override
    public void setLocationProvider(GLocationProvider locationProvider)
    {
        // No point in changing if the value is null
        if (null == locationProvider)
        {
            return;
        }

        // If currently started, pause and unregister
        boolean started = m_running;
        GLocationProvider oldProvider = m_locationProvider;
        if (null != oldProvider)
        {
            // Passing false keeps the error state, so no 512 clear event fires during a swap.
            stopProvider(false);
            oldProvider.setLocationListener(null);
        }

        // Set new tracker. We ensure it's stopped in case it was started before we got it.
        m_locationProvider = locationProvider;
        // The new provider is stopped before it is wired in, so it cannot deliver before the
        // profile is applied. A forced updateProfile pushes the current profile to it.
        locationProvider.stop();
        locationProvider.setLocationListener(Helpers.wrapThis(this));
        updateProfile(true);

        // If we were started before, restart
        if (started)
        {
            startProvider();
        }
    }

    @Override
    public GProximityProvider getProximityProvider()
    {
        return m_proximityProvider;
    }

    @Override
    public void setProximityProvider(GProximityProvider proximityProvider)
    {
        // No point in changing if the value is null
        if (null == proximityProvider)
        {
            return;
        }

        // Reset existing monitor, if any
        GArray<GRegion> monitoredRegions = null;
        GProximityProvider oldProvider = m_proximityProvider;
        if (null != oldProvider)
        {
            oldProvider.setProximityListener(null);
            // Monitored regions move from the old provider to the new one, so swapping providers
            // keeps geofences active.
            monitoredRegions = oldProvider.detachRegions();
        }

        // Set the new provider
        m_proximityProvider = proximityProvider;
        proximityProvider.setProximityListener(Helpers.wrapThis(this));

        // If old provider had regions, re-add them
        // to the new provider
        if (null != monitoredRegions)
        {
            proximityProvider.startMonitoring(monitoredRegions);
        }

        // Update the last location we knew about
        GLocation location = m_lastLocation;
        if (null != location)
        {
            proximityProvider.locationChanged(location);
        }
    }

    @Override
    public void stateChanged(int state)
    {
        // Only process this if we're initialized and state has actually changed
        if (null == m_briroto || state == m_locationState)
        {
            return;
        }

        m_locationState = state;

        // Fire event
        eventsOccurred(m_briroto, 8, 1, null);

        // Log this change
        String stateString;
        switch (m_locationState)
        {
            case 2:  stateString = Helpers.staticString("denied");       break;
            case 4:  stateString = Helpers.staticString("error");        break;
            case 3:  stateString = Helpers.staticString("acquired");     break;
            default: stateString = Helpers.staticString("undetermined"); break;
        }
        m_briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("state"), stateString);
    }

    @Override
    public void locationAccuracyAuthChanged()
    {
        if (null != m_briroto)
        {
            eventsOccurred(m_briroto, 8, 2, null);
        }
    }

    @Override
    public void regionEntered(GRegion region)
    {
        if (null != m_briroto)
        {
            eventsOccurred(m_briroto, 8, 16, region);
        }
    }

    @Override
    public void regionLeft(GRegion region)
    {
        if (null != m_briroto)
        {
            eventsOccurred(m_briroto, 8, 32, region);
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Adjust the location profile to reflect whether or not Briroto is running
        updateProfile(false);
    }

    @Override
    public void stop()
    {
        // Handle event tracking
        GConfigPrivate config = (GConfigPrivate)m_briroto.getConfig();
        config.removeListener(m_settingsListener);
        m_settingsListener = null;

        // Stop tracking and clear policies
        stopProvider(true);
        resetProfiles();

        // Set null so we no longer allow anyone to get to us
        m_eventSink.removeAllListeners();
        m_batteryManager = null;
        m_correctedTime = null;
        m_briroto = null;
    }

    @Override
    public void locationChanged(GLocation location)
    {
        // The location is filtered before it counts as a fix, so a first fix older than
        // MAX_LOCATION_AGE_MS is dropped; only a usable one sets the fix flag.
        boolean usable = isLocationUsable(location);
        m_hasFix |= usable;
        handleLocation(location, usable);
    }

    @Override
    public void updateProfile(boolean force)
    {
        // Leave if profiles have not been enabled
        if (m_profiles.size() == 0)
        {
            return;
        }

        // Get the new, appropriate profile
        int index = computeProfileIndex();

        // Change profiles if need be
        if ((index != m_profileIndex) || force)
        {
            // Switch from old profile to new profile
            long profile = index;
            Debug.log(3, "[LocationManager.updateProfile] New profile: " + Helpers.toString(profile));
            m_profileIndex = index;
            m_currentProfile = m_profiles.elementAt(index);
            applyProfile();

            m_briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("profile"), Helpers.toString(profile));
            ((GBatteryManagerPrivate)m_briroto.getBatteryManager()).logBatteryEvent(null);

            // Fire the event
            eventsOccurred(m_briroto, 8, 256, m_currentProfile);
        }
    }

    @Override
    public void restartProvider()
    {
        // On iOS, leave the provider alone while Briroto is not active
        if (Platform.getOsName().equals("ios")) {
            if (!m_briroto.isActive()) return;
        }

        if (m_running)
        {
            stopProvider(false);
            startProvider();
        }
    }

    //
    // LocationManagerImpl implementation
    //

    protected void handleLocation(GLocation location, boolean accepted)
    {
        // Use a local reference (only nulled on teardown)
        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto)
        {
            return;
        }

        // Ensure event is processed on the main thread
        if (!briroto.getHandler().isMainThread())
        {
            Debug.log(3, "[LocationManager] Worker thread location");
            briroto.getHandler().post(new LocationDeliveryTask(Helpers.wrapThis(this), location, accepted));
            return;
        }

        // Start retrying queued jobs immediately
        briroto.getJobQueue().retryAll(false);

        if (accepted)
        {
            acceptLocation(location);
        }
        else
        {
            rejectLocation(location);
        }
    }

    /**
     * The profile index is 0 when idle and inactive, 1 when active only, and 2 or 3 while a share
     * is active. The choice depends on the server post rate, the stationary preference, plugged
     * power and pending start requests.
     */
    private int computeProfileIndex()
    {
        // Determine if location should be started/stopped and how
        // (0 = disabled, 1 = low, 2 = medium, 3 = high)
        int index;
        boolean active = ((GHistoryManagerPrivate)m_briroto.getHistoryManager()).anyActive(false);
        if (active)
        {
            // Use active profile
            if (m_briroto.getServerPost().isServerPostRateHigh())
            {
                // Handle reduced accuracy
                if (!m_briroto.getConfigPrivate().isAccuracyStationaryLow() ||
                    !m_briroto.getDirectionsManager().isDeviceStationary())
                {
                    // Briroto/FMS is active, server posting at high frequency, and no low-accuracy stationary
                    // request. Need high accuracy.
                    index = 3;
                }
                else
                {
                    // Briroto/FMS is active, server posting at high frequency, and low-accuracy stationary has
                    // been requested. Need medium accuracy.
                    index = 2;
                }
            }
            else
            {
                // When acquiring and plugged, always use high accuracy
                if ((m_briroto.getConfigPrivate().isAccuracyPluggedHigh()) &&
                    (m_briroto.getBatteryManagerPrivate().getProvider().isPlugged()))
                {
                    index = 3;
                }
                else
                {
                    // One or more glympses/fmses is currently active, waiting for the server post rate to kick
                    // in. Keep it effectively at medium, and bump to high while acquiring.
                    index = 2;
                    if (m_briroto.isActive())
                    {
                        if (m_startCount > 0)
                        {
                            // Briroto/FMS created and acquiring, kick ourselves to high
                            index = 3;
                        }
                    }
                }
            }
        }
        else
        {
            if (m_briroto.isActive()) {
                index = 1;
            } else {
                index = 0;
            }
        }

        // Return what we found
        return index;
    }

    private void initAccuracyThreshold()
    {
        // set initial accuracy threshold
        m_accuracyThreshold = BASE_ACCURACY_THRESHOLD;
    }

    private void acceptLocation(GLocation location)
    {
        Debug.dumpLocation(location);
        m_lastLocation = location;
        m_proximityProvider.locationChanged(m_lastLocation);
        m_briroto.addLocation(location);
    }

    private void rejectLocation(GLocation location)
    {
        m_briroto.declineLocation(location);
    }

    private void startProvider()
    {
        // Leave if already been started
        if (m_running)
        {
            return;
        }
        m_running = true;
        Debug.log(3, "[LocationManager] Started");
        m_locationProvider.start();
        m_proximityProvider.locationChanged(m_lastLocation);
    }

    /**
     * Without a current profile, mode 0 is used. When Briroto is inactive, mode 1 is used instead,
     * so an inactive idle state does not start the provider from the start count alone.
     */
    private void updateLocationRunning(boolean active) {
        int profileIndex = 0;
        if (null != m_currentProfile) {
            profileIndex = m_currentProfile.getMode();
        } else if (!m_briroto.isActive()) {
            // No current briroto/fms active, use the low profile temporarily for recovery
            profileIndex = 1;
        }

        // Handle start/stop accordingly
        if (shouldStartLocationManager(profileIndex, active)) {
            startProvider();
        } else {
            stopProvider(true);
        }
    }

    private void stopProvider(boolean clearError)
    {
        // Leave if already been stopped
        if (!m_running)
        {
            return;
        }

        // Stop the provider and log if need be
        m_running = false;
        Debug.log(3, "[LocationManager] Stopped");
        m_locationProvider.stop();

        // Clear out location and error
        m_lastLocation = null;
        m_hasFix = false;
        if (clearError)
        {
            // Event 512 on type 8 is fired only when the error should be cleared.
            eventsOccurred(m_briroto, 8, 512, null);
        }
    }

    private boolean isLocationUsable(GLocation location)
    {
        // Ensure the location has location info
        if (null == location || !location.hasLocation())
        {
            return false;
        }

        // Should we bother checking for validity?
        if (!m_filteringEnabled)
        {
            return true;
        }

        // Location processing, ensure got location
        return filterLocation((GLocationPrivate)location);
    }

    private boolean filterLocation(GLocationPrivate location)
    {
        // Once a fix has been received, subsequent locations must pass the following tests:
        //
        //      hAcc must not exceed the accuracy threshold while the location lies within
        //      the combined accuracy of the last location.
        //      cspeed < maxSpeed (357.632 ~= 800Mph)
        //
        // Before the first fix, locations older than 30 minutes are ignored.
        long currentTime = m_correctedTime.getTime();
        // Two checks apply once a fix has been seen: accuracy worse than the threshold is dropped
        // only while the point still falls inside the combined accuracy circles of the last
        // location, and any jump implying more than 357.632 m/s is dropped.
        if (m_hasFix)
        {
            if (null != m_lastLocation)
            {
                // The accuracy is truncated to whole metres, so 99.9 is compared as 99.
                double hacc = (int)location.getHAccuracy();

                // Is the new location within the combined accuracy of the last location?
                double maxHacc = m_accuracyThreshold;
                double distance = location.distanceTo(m_lastLocation);
                // True when the two accuracy circles overlap. For example, last hAcc 50 and new
                // hAcc 300 give a 350 m sum, so a point 120 m away prefers the last location. A
                // poor but distant point still passes, because it may show real movement.
                boolean preferLast = distance < (double)((int)m_lastLocation.getHAccuracy() + hacc);

                // Accuracy is worse than the threshold, reject
                if (hacc > maxHacc)
                {
                    if (preferLast)
                    {
                        Debug.log(3, "[LocationManager] Bad location (hacc)");
                        return false;
                    }
                }

                // Is this one approximately moving at greater than 800mph?
                //
                // Compute speed in m/s
                double cspeed = (distance * 1000) / (currentTime - m_lastLocation.getTime());
                if (cspeed > 357.632f)
                {
                    Debug.log(3, "[LocationManager] Bad location (cspeed)");
                    return false;
                }
            }
        }
        else
        {
            // Ignore locations that are too old
            if ((currentTime - location.getTime()) > MAX_LOCATION_AGE_MS)
            {
                // Bale.
                Debug.log(3, "[LocationManager] Old location");
                return false;
            }
        }

        // Always use the time we got the location as the timestamp.
        location.setTime(currentTime);

        // Check speed
        float currentSpeed = location.getSpeed();
        // A speed that is negative or above about 800 mph is cleared to NaN, while the location
        // itself is kept.
        if ((currentSpeed < 0) || (currentSpeed > 357.632f))
        {
            location.setSpeed(Float.NaN);
            Debug.log(3, "[LocationManager] Invalid speed");
        }
        return true;
    }

    private void resetProfiles()
    {
        m_profiles = new GVector<GLocationProfile>();
        m_profileIndex = -1;
        m_currentProfile = null;
    }

    private void applyProfile()
    {
        // Adjust other settings for this profile
        updateLocationRunning(m_briroto.isSharing());
        m_locationProvider.applyProfile(m_currentProfile);
        updateAccuracyThreshold(m_currentProfile);
    }

    /**
     * The threshold is derived from the profile's accuracy, then its distance, and only values
     * above 100 count. Such a value is doubled, otherwise 200 is used. For example, accuracy 150
     * gives 300, accuracy 50 with distance 250 gives 500, and neither usable gives 200. A NaN
     * fails every ">" test, so it falls through as well.
     */
    private void updateAccuracyThreshold(GLocationProfile profile)
    {
        double accuracyLimit;
        if (profile != null) {
            // get limit from profile accuracy rep
            accuracyLimit = profile.getAccuracy();
            // default to profile distance if accuracy is not within limits
            if (!(accuracyLimit > ACCURACY_LIMIT)) {
                // get limit from profile distance rep
                accuracyLimit = profile.getDistance();
                // default to ACCURACY_LIMIT if value is invalid
                if (!(accuracyLimit > ACCURACY_LIMIT)) {
                    accuracyLimit = ACCURACY_LIMIT;
                }
            } 
        } else {
            accuracyLimit = ACCURACY_LIMIT;
        }
        
        // set limit to a value that should always be usable
        if (!(accuracyLimit > ACCURACY_LIMIT)) {
            accuracyLimit = BASE_ACCURACY_THRESHOLD;
        } else {
            accuracyLimit *= ACCURACY_FACTOR;
        }
        
        m_accuracyThreshold = accuracyLimit;
    }
}
