package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Moves the app onto the in-flight location service while on the aircraft Wi-Fi, restoring the
 * previous provider, filtering and SMS mode afterward.
 */
class GogoHandoffProvider implements ProviderEventSink, NetworkBinding
{
    private boolean m_handoffAllowed;
    private boolean m_handoffAvailable;
    private GJobQueue m_jobQueue;
    private int m_previousSmsSendMode;
    private GBrirotoPrivate m_briroto;
    private GPrimitive m_config;
    private ServerWatcher m_server;

    private GLocationProvider m_locationProvider;
    private boolean m_previousFilteringEnabled;

    private GTicketDetector m_ticketDetector;

    private String m_flightId;
    private GPrimitive m_flightProfile;

    public GogoHandoffProvider()
    {
        // Default settings
        m_previousSmsSendMode = 1;
        m_previousFilteringEnabled = true;

        m_handoffAvailable = false;
        m_handoffAllowed   = false;

        // Constant configuration
        m_config = CoreFactory.createPrimitive(2);
        m_config.put(Helpers.staticString("wifi_ssid"), HandoffConstants.GOGO_WIFI_SSID());
        m_config.put(Helpers.staticString("inflight_endpoint"), HandoffConstants.INFLIGHT_REST_ENDPOINT());
    }

    private void maybeStartHandoff()
    {
        // Handoff needs three things at once: an attached Briroto, a flight profile that is
        // available, and user permission.
        if (!isEnabled() || !isHandoffAvailable() || !isHandoffAllowed()) {
            return;
        }

        startHandoffSession();
    }

    private void startProviderSession()
    {
        // No-op if the provider is already running
        if (m_locationProvider != null) {
            // A saved provider means the swap already happened; swapping again would overwrite the
            // original being kept for restore.
            return;
        }
        Debug.log(1, "[GogoService.startProviderSession]");

        // If we were checking, then stop now
        stopWatchingServer();

        // Update the location provider to pull from the inflight service
        GLocationManagerPrivate locationManager = (GLocationManagerPrivate)m_briroto.getLocationManager();
        // The current filtering flag and provider are saved first so stopProviderSession can put
        // both back.
        m_previousFilteringEnabled = locationManager.isFilteringEnabled();
        m_locationProvider = locationManager.getLocationProvider();
        locationManager.setLocationProvider(new PollingLocationProvider(m_briroto.getHandler(), m_jobQueue, m_config.getString(Helpers.staticString("inflight_endpoint"))));

        // Change the SMS send mode
        m_previousSmsSendMode = m_briroto.getSmsSendMode();
        m_briroto.setSmsSendMode(3);

        // Register this object as the handoff provider
        ((GHandoffManagerPrivate)m_briroto.getHandoffManager()).setHandoffProvider(Helpers.wrapThis(this));

        // Start handoff if a flight is [now] available
        maybeStartHandoff();
    }

    private void startWatchingServer()
    {
        if (m_server == null) {
            Debug.log(1, "[GogoService.startWatchingServer]");
            m_server = new ServerWatcher(m_config.getString(Helpers.staticString("inflight_endpoint")));
            m_server.start(Helpers.wrapThis(this), m_briroto.getHandler(), m_jobQueue);
        }
    }

    private void startWifiSession()
    {
        // No-op if the job queue is already running
        if (m_jobQueue != null) {
            return;
        }
        Debug.log(1, "[GogoService.startWifiSession]");

        // Create queue & start asking the server
        (m_jobQueue = new JobQueueImpl(m_briroto.getHandler())).start(1);

        // Start querying server
        startWatchingServer();

        // Poll the Wifi SSID
        m_briroto.getWifiManager().getWifiProvider().enablePulling(true, 10 * 1000);
    }

    private void stopHandoffSession()
    {
        // No-op if already stopped
        if (m_ticketDetector == null) {
            return;
        }
        Debug.log(1, "[GogoService.stopHandoffSession]");

        // Stop watching the briroto for changes
        m_briroto.removeListener(m_ticketDetector);
        m_ticketDetector.stop();
        m_ticketDetector = null;
    }

    private void stopProviderSession()
    {
        // No-op if already stopped
        if (m_locationProvider == null) {
            return;
        }
        Debug.log(1, "[GogoService.stopProviderSession]");

        GLocationManager locationManager = m_briroto.getLocationManager();
        locationManager.enableFiltering(m_previousFilteringEnabled);
        locationManager.setLocationProvider(m_locationProvider);
        m_locationProvider = null;

        m_briroto.setSmsSendMode(m_previousSmsSendMode);

        ((GHandoffManagerPrivate)m_briroto.getHandoffManager()).setHandoffProvider(null);
    }

    private void stopWatchingServer()
    {
        if (m_server != null) {
            Debug.log(1, "[GogoService.stopWatchingServer]");
            m_server.stop();
            m_server = null;
        }
    }

    private void stopWifiSession()
    {
        // No-op if nothing to stop
        if (m_jobQueue == null) {
            return;
        }
        Debug.log(1, "[GogoService.stopWifiSession]");

        // Stop any pending handoff logic
        stopHandoffSession();

        // No longer a provider
        stopProviderSession();

        // No longer care about the server response
        stopWatchingServer();

        // Stop and delete the job queue
        m_jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        m_jobQueue = null;
    }



    private void startHandoffSession()
    {
        // Already started?
        if (m_ticketDetector != null) {
            return;
        }
        Debug.log(1, "[GogoService.startHandoffSession]");

        // Watch for a new ticket to appear on the briroto
        (m_ticketDetector = new TicketDetector(m_briroto, m_flightProfile, HandoffConstants.GOGO_HANDOFF_PROVIDER(), HandoffConstants.GOGO_PROVIDER_ID())).start();
        m_briroto.addListener(m_ticketDetector);
    }

    //=========================================================================
    // Provider Implementations
    //=========================================================================

    @Override
    public void logProviderEvent(String flightId, GPrimitive flightProfile, boolean isAvailable)
    {
        Debug.log(1, "[GogoService.flightDetected]");

        // Store this flight as the last ID, profile, and availability
        m_flightId = flightId;
        m_flightProfile = flightProfile;
        m_handoffAvailable = isAvailable;

        // Swap server watcher for a location provider, if not already done
        stopWatchingServer();
        startProviderSession();

        // Notify the handoff manager listeners of the new flight
        if (m_briroto.isActive()) {
            m_briroto.getHandoffManager().eventsOccurred(m_briroto, 12, 2, Helpers.wrapThis(this));
        }

        // Wire up a handoff session if handoff is available
        maybeStartHandoff();
    }

    //=========================================================================
    // Methods from ProviderEventSink
    //=========================================================================

    @Override
    public String getProviderId()
    {
        return HandoffConstants.GOGO_PROVIDER_ID();
    }

    @Override
    public boolean isHandoffAvailable()
    {
        return (m_flightProfile != null) && m_handoffAvailable;
    }

    @Override
    public boolean isHandoffAllowed()
    {
        return m_handoffAllowed;
    }

    @Override
    public void allowHandoff()
    {
        // Handoff was allowed by user action
        if (m_handoffAllowed == true) {
            return;
        }
        Debug.log(1, "[GogoService.allowHandoff]");

        m_handoffAllowed = true;
        maybeStartHandoff();
    }

    @Override
    public GPrimitive getConfig()
    {
        return m_config;
    }

    @Override
    public boolean isEnabled()
    {
        return m_briroto != null;
    }

    @Override
    public String getActionUri(int actionId)
    {
        // Not attached to a Briroto
        if (m_briroto == null) {
            return null;
        }

        return InflightUrlBuilder.buildUrl(actionId, m_flightId, m_flightProfile, m_briroto.getServerPost().getAccessToken());
    }

    @Override
    public void deactivate()
    {
        // No-op if not actually started yet
        if (m_briroto == null) {
            return;
        }
        Debug.log(1, "[GogoService.deactivate]");

        // Definitely stop
        stopWifiSession();
        // Cleared after teardown, since the stop methods still need the Briroto reference.
        m_briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        Debug.log(1, "[GogoService.setActive]");

        // Ensure we're querying the server if Briroto is active
        if (active && !isWatchingServer()) {
            startWatchingServer();
        }
    }

    //=========================================================================
    // Methods from NetworkBinding
    //=========================================================================

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        Debug.log(1, "[GogoService.start]");

        // Register with the Wifi manager
        briroto.getWifiManager().add(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        Debug.log(1, "[GogoService.stop]");

        deactivate();
    }

    @Override
    public void attachBriroto(GBrirotoPrivate briroto)
    {
        // No-op if already set to some other Briroto
        if (m_briroto != null) {
            return;
        }
        Debug.log(1, "[GogoService.activate]");

        m_briroto = briroto;

        // Start the job queue and query the server
        startWifiSession();
    }

    @Override
    public int getDisabledTicketFields()
    {
        return (10);
    }

    @Override
    public String getSSID()
    {
        return m_config.getString(Helpers.staticString("wifi_ssid"));
    }


    @Override
    public void setProfile(GPrimitive profile)
    {
        m_flightProfile = profile;
    }

    private boolean isWatchingServer()
    {
        return (m_server != null);
    }

    @Override
    public boolean isForceable()
    {
        return false;
    }

    @Override
    public void deactivateProvider()
    {
    }

    @Override
    public void activateProvider()
    {
    }


    /**
     * Polls the in-flight endpoint, retrying ten seconds after each failure until a status arrives
     * or stop is called.
     */
    private static class ServerWatcher implements FlightStatusJob.FlightStatusListener
    {
        private ProviderEventSink m_handoffProvider;
        private GHandler m_handler;
        private GJobQueue m_jobQueue;
        private Runnable m_timeout;
        private String m_url;

        public ServerWatcher(String url)
        {
            m_url = url;
        }

        public void start(ProviderEventSink handoffProvider, GHandler handler, GJobQueue jobQueue)
        {
            m_handoffProvider = handoffProvider;
            m_handler = handler;
            m_jobQueue = jobQueue;

            // Create the watch runnable
            m_timeout = new WatchRunnable(Helpers.wrapThis(this));

            // Immediately issue query to the server
            enqueueJob();
        }

        protected void enqueueJob()
        {
            if (m_jobQueue != null) {
                m_jobQueue.addJob(new FlightStatusJob(Helpers.wrapThis(this), m_url));
            }
        }

        //=====================================================================
        // Methods from FlightStatusJob.FlightStatusListener
        //=====================================================================

        @Override
        public void onStatus(String flightId, GPrimitive profile, boolean isAvailable)
        {
            // If we've been cleared, then no-op
            if (m_handoffProvider != null) {
                // A status report does not schedule another query; after success polling moves to
                // the location provider.
                m_handoffProvider.logProviderEvent(flightId, profile, isAvailable);
            }

        }

        @Override
        public void onFailure()
        {
            scheduleTimeout();
        }

        @Override
        public void locationChanged(GLocation location)
        {
        }

        //=====================================================================
        // Internal methods
        //=====================================================================

        protected void scheduleTimeout()
        {
            if ((m_handler != null) && (m_timeout != null)) {
                // Retry ten seconds (10000 ms) after a failed query.
                m_handler.postDelayed(m_timeout, (10 * 1000));
            }
        }

        public void stop()
        {
            // Stop re-querying
            if (m_timeout != null) {
                m_handler.cancel(m_timeout);
                // A job already queued may still finish after stop; its callbacks find null
                // references and do nothing.
                m_timeout = null;
            }

            // Lose our references
            m_handoffProvider = null;
            m_handler = null;
            m_jobQueue = null;
        }

        private static class WatchRunnable implements Runnable
        {
            private ServerWatcher m_watcher;

            public WatchRunnable(ServerWatcher watcher)
            {
                m_watcher = watcher;
            }

            @Override
            public void run()
            {
                m_watcher.enqueueJob();
            }
        }
    }
}
