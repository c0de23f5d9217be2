package com.briroto.android.lib;

import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GConsentManager;
import com.briroto.android.api.GCoreHealthCheck;
import com.briroto.android.api.GCustomerPickupManager;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GPoiManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GServiceWrapper;
import com.briroto.android.hal.GSmsProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Primary class which coordinates the activity of the entire Briroto API.
 */
class ClientCore implements GBrirotoPrivate
{
    //  Root context, used to load and store data.
    private GContextHolder contextHolder;

    //  Fully qualified hostname where Briroto service lives as well as prefix.
    private String baseUrl;
    private String prefix;

    //  Developer API key used for authentication.
    private String apiKey;
    
    /**
     * Brand string.
     */
    private String brand;

    //  Event sink used to dispatch events.
    private CommonSink eventSink;

    //  Application state monitoring.
    private GServiceWrapper serviceWrapper;
    
    private int activeRefs;
    private boolean active;

    //  The handler object which tasks get posted to.
    private GHandler handler;

    //  The delayed task which takes us into the background.
    private Runnable pendingDeactivation;

    //  The GJobQueu that does all the work.
    private GJobQueue jobQueue;

    //  The manager that uses the GHandler object.
    private GHandlerManager handlerManager;

    //  Configuration values.
    private GConfigPrivate config;

    //  Corrected clock 
    private GCorrectedTime correctedTime;

    //  Access to the Briroto server
    private GServerPost serverPost;

    //  The message center
    private GMessageCenter messageCenter;
    
    // The battery manager
    private GBatteryManagerPrivate batteryManager;
    
    // The chat manager
    private GChatManagerPrivate chatManager;

    // The diagnostics manager
    private GDiagnosticsManager diagnosticsManager;

    // The Briroto Handoff manager
    private GHandoffManagerPrivate handoffManager;

    // The triggers manager
    private GTriggersManagerPrivate triggersManager;
    
    // The consent manager
    private GConsentManagerPrivate consentManager;

    //  Manager for notifications.
    private GNotificationCenter notificationCenter;

    //  Manager for bitmaps.
    private GImageCachePrivate imageCache;

    //  Manager for uploading avatars.
    private GAvatarUploader avatarUploader;

    //  Engine for place searches.
    private GPlaceSearchEnginePrivate placeSearchEngine;

    //  Manager for figuring out routes.
    private GDirectionsManagerPrivate directionsManager;

    //  Wifi manager.
    private GWifiManager wifiManager;

    //  Runtime access to group information.
    private GGroupManagerPrivate groupManager;

    //  Runtime access to history information.
    private GHistoryManagerPrivate historyManager;

    //  Current status of location.
    private GLocationManagerPrivate locationManager;
    
    //  Customer-facing pickups manager
    private GCustomerPickupManagerPrivate customerPickupManager;

    //  Current status of applications/credits.
    private GApplicationsManagerPrivate applicationsManager;

    //  Current status and capabilities of the network.
    private GNetworkManagerPrivate networkManager;

    // Access to ticket protocol information
    private GTicketProtocol ticketProtocol;
    
    //  User account information
    private GUserManagerPrivate userManager;

    //  Linked accounts manager.
    private GLinkedAccountsManagerPrivate linkedAccountsManager;

    //  Pairing manager.
    private GPairingManagerPrivate pairingManager;

    //  Cards manager.
    private GCardManagerPrivate cardManager;

    //  POIs manager.
    private GPoiManagerPrivate poiManager;

    //  Health check manager.
    private GCoreHealthCheckPrivate coreHealthCheck;

    //  Content resolver.
    private GContentResolver contentResolver;

    //  Used to access platform SMS provider API.
    private GSmsProvider smsProvider;

    //  Recipients manager.
    private GRecipientsManager recipientsManager;

    //  Favorites manager.
    private GFavoritesManagerPrivate favoritesManager;

    //  Messages for group.
    private GMessagesManager messagesManager;

    //  Messages for default user.
    private GDefaultMessagesManager defaultMessagesManager;

    //  Places for user.
    private GPlacesManager placesManager;

    //  State flags.
    private boolean started;
    private boolean ready;
    private boolean sharingLocation;

    //  The SMS send mode.
    private int smsSendMode;
    private int etaMode;
    private boolean restoreHistory;
    private long historyLookback;
    private long cardActivityLookback;
    private boolean cardActivityLookbackEnabled;
    private boolean smsScraping;
    private boolean siblingTicketsAllowed;
    private boolean inviteViewersTracking;
    private boolean pushEchoing;
    private boolean applicationsManagerEnabled;

    //  Cached profile information direct from custom login API.
    private GPrimitive accountProfile;
    
    //  Constructor which sets initial values.
    public ClientCore(
            GContextHolder contextHolder,
            String baseUrl,
            String apiKey,
            String prefix)
    {
        Debug.log(1, "[Briroto.Briroto]");

        //  Cache off the API key, context, and prefix.
        this.apiKey = apiKey;
        this.prefix = prefix;

        //  We aren't active unless told otherwise.
        this.active = false;
        this.activeRefs = 0;

        //  Save the context.
        this.contextHolder = contextHolder;

        //  Default state flags.
        this.smsSendMode = 1;
        this.etaMode = 1;
        this.restoreHistory = false;
        // A value of -1 is the only negative lookback that setHistoryLookback() accepts.
        this.historyLookback = -1;
        // Default lookback of one day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
        this.cardActivityLookback = 1000 * 60 * 60 * 24;
        this.cardActivityLookbackEnabled = true;
        this.smsScraping = false;
        this.siblingTicketsAllowed = false;
        this.inviteViewersTracking = false;
        this.pushEchoing = true;
        this.applicationsManagerEnabled = false;
        this.started = false;
        this.ready = false;
        this.sharingLocation = false;

        // Setup report helper
        ReportHelper.baseUrl = baseUrl;
        ReportHelper.appKey = apiKey;

        //  Setup Debug (file level will get updated later).
        Debug.init(contextHolder);
        // The crash reporter is installed early; its diagnostics manager is attached only in
        // start() and detached in stop().
        CrashReporter.install();

        //  Startup the manager that handles the GHandler.
        this.handler = HalFactory.createHandler();
        
        this.correctedTime = new CorrectedTimeClock();
        
        //  Create the event sink and setup convenient objects as context values.
        this.eventSink = new CommonSink(Helpers.staticString("Briroto"));
        
        //  Startup the services manager.
        this.serviceWrapper = HalFactory.createServiceWrapper();
        
        //  Startup config manager.
        this.config = new ConfigStore();
        
        //  Startup the ServerPost manager
        this.serverPost = new ServerPost();
        
        //  Startup the message center manager
        this.messageCenter = new SmsMessageCenter();
        
        //  Startup the battery manager
        this.batteryManager = new BatteryMonitor();
        
        //  Startup the diagnostics manager
        this.diagnosticsManager = new DiagnosticsLogger();

        //  Startup the handoff manager
        this.handoffManager = new HandoffManager();

        this.triggersManager = new TriggersManager();

        //  Startup the consent manager.
        this.consentManager = new ConsentManager();

        //  Save off the main properties and load stored values.
        String cleanBaseUrl = UrlParser.cleanupBaseUrl(baseUrl);
        this.baseUrl = cleanBaseUrl;
        if (cleanBaseUrl == null) {
            return;
        }
        this.config.load(this.contextHolder, this.prefix, cleanBaseUrl, this.apiKey);
    }

    //  Indicates if the client core is configured.
    private boolean isConfigured(GBrirotoPrivate brirotoPrivate)
    {
        //  Make sure the pieces we need to operate are valid.
        if (Helpers.isEmpty(this.baseUrl) == true) {
            return false;
        }
        if (Helpers.isEmpty(this.apiKey) == true) {
            return false;
        }

        return true;
    }

    //  Delayed task which deactivates the engine.
    private static class DeactivateTask implements Runnable
    {
        private ClientCore owner;

        public DeactivateTask(ClientCore owner)
        {
            this.owner = owner;
        }

        /**
         * The task can still fire after stop() if its cancellation came too late, so it checks the
         * started flag and does nothing once the engine has stopped.
         */
        public void run()
        {
            //  Short-circuit if an early call to stop already occurred.
            if (this.owner.started == false) {
                return;
            }

            //  Clear out the pending task field and deactivate.
            this.owner.pendingDeactivation = null;
            this.owner.applyActiveState(false);
        }
    }

    /**
     * Does nothing when the state is unchanged, so listeners get exactly one event per real
     * transition between active and inactive.
     */
    private void applyActiveState(boolean active)
    {
        //  Short-circuit if the state isn't changing.
        if (this.active == active) {
            return;
        }

        //  Save config if we are deactivating.
        if (! active) {
            this.config.save();
        }

        this.active = active;

        //  Let job queue, handler manager, and services manager know state changed.
        //   This needs to happen first, so that our state change event can be received
        //   by listeners.
        this.jobQueue.setActive(this.active);
        this.handlerManager.setActive(this.active);
        this.serviceWrapper.setActive(this.active);
        this.serverPost.setActive(this.active);
        this.handoffManager.setActive(this.active);

        // Start/stop the various components.
        getNotificationCenter().setActive(active);
        getImageCachePrivate().setActive(active);
        getWifiManager().setActive(active);
        getDirectionsManagerPrivate().setActive(active);
        getLocationManagerPrivate().setActive(active);
        getUserManagerPrivate().setActive(active);
        getHistoryManagerPrivate().setActive(active);
        getCustomerPickupManagerPrivate().setActive(active);
        getChatManagerPrivate().setActive(active);
        
        // The card manager is null when cards are disabled or the engine is not ready, so it is
        // the only component here that needs a null check.
        GCardManagerPrivate cardManager = getCardManagerPrivate();
        if (cardManager != null) {
            cardManager.setActive(active);
        }

        //  Kick off an stats/queries/posts right away to "clear the deck" and
        //   this also allows any new packets from the API to be received.
        boolean doingPost = okToPost();
        if (doingPost == true) {
            this.serverPost.doPost();
        }

        //  Force an update of backgrounding flag.
        this.serviceWrapper.updatePushAvailability();

        //  Notify listeners that we have a new active state.
        this.eventsOccurred(Helpers.wrapThis(this), 1, 16777216, null);
        
        // Let our clock be aware as well
        this.correctedTime.stateChanged();

        this.diagnosticsManager.logEvent(
                Helpers.staticString("platform"),
                Helpers.staticString("state"),
                this.active ? Helpers.staticString("active") : Helpers.staticString("inactive")
        );

        //  Add some debug.
        Debug.log(
                3,
                Helpers.staticString("[Briroto.setActive] active:") +
                (this.active ? "true post:" : "false post:") +
                (doingPost ? "true" : "false"));
    }

    //  Indicates if we are watching a ticket in the background.
    private boolean isWatching()
    {
        //  If we are in the background, veto immediately.
        if (this.active == false) {
            return false;
        }

        //  If anything is watching, respond true.
        GUserManager userManager = getUserManager();
        if (userManager.anyActiveTracked() == true) {
            return true;
        }
        GGroupManager groupManager = getGroupManager();
        if (groupManager.anyActiveTracked() == true) {
            return true;
        }
        // The card manager is asked only when cards are enabled, because getCardManager() returns
        // null otherwise.
        if (this.config.areCardsEnabled() == true) {
            GCardManager cardManager = getCardManager();
            if (cardManager.anyActiveTracked() == true) {
                return true;
            }
        }
        return false;
    }

    //  Task which stops the engine on the handler's thread.
    private static class StopTask implements Runnable
    {
        private GBriroto briroto;

        public StopTask(GBriroto briroto)
        {
            this.briroto = briroto;
        }

        public void run()
        {
            this.briroto.stop();
        }
    }

    //  Sometimes we need to kick off a stop.
    public void stop()
    {
        //  If we have a handler and not already on that thread, post the task.
        if ((this.handler != null) && (this.handler.isMainThread() == false)) {
            this.handler.post(new StopTask(Helpers.wrapThis(this)));
            return;
        }

        // if .start() was never called, bail
        if (!this.started) {
            return;
        }

        Debug.log(1, "[Briroto.stop]");
        
        this.diagnosticsManager.logEvent(
          Helpers.staticString("platform"),
          Helpers.staticString("state"),
          Helpers.staticString("stopped")
        );

        //  Mark as not started.
        this.started = false;
        this.activeRefs = 0;

        //  If we have an existing pending task, cancel it.
        GHandler handler = this.handler;
        Runnable pendingDeactivation = this.pendingDeactivation;
        // A pending deactivation is cancelled so that it cannot run against components that are
        // being stopped.
        if (pendingDeactivation != null) {
            handler.cancel(pendingDeactivation);
            this.pendingDeactivation = null;
        }

        // if we have any listeners, let them know we're stopping
        GBrirotoPrivate briroto = Helpers.wrapThis(this);
        // Listeners hear the stop event before any component shuts down and before all listeners
        // are removed at the end.
        this.eventsOccurred(briroto, 1, 128, null);

        //  Tell the job queue, intent receiver, handler manager, and services manager we stopped.
        this.jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        this.jobQueue = null;
        // The diagnostics manager is detached from the crash reporter before it is stopped, so no
        // crash report tries to use a stopped manager.
        CrashReporter.clearDiagnosticsManager(this.diagnosticsManager);
        this.handlerManager.stop();
        this.serviceWrapper.stop();
        this.config.stop();
        this.serverPost.stop();
        this.messageCenter.stop();
        this.batteryManager.stop();
        this.diagnosticsManager.stop();
        this.handoffManager.stop();
        this.triggersManager.stop();

        //  Tell any components we started to stop.
        if (this.notificationCenter != null)    { this.notificationCenter.stop();    }
        if (this.placeSearchEngine != null)     { this.placeSearchEngine.stop();     }
        if (this.imageCache != null)            { this.imageCache.stop();            }
        if (this.avatarUploader != null)        { this.avatarUploader.stop();        }
        if (this.ticketProtocol != null)        { this.ticketProtocol.stop();        }
        if (this.wifiManager != null)           { this.wifiManager.stop();           }
        if (this.linkedAccountsManager != null) { this.linkedAccountsManager.stop(); }
        if (this.applicationsManager != null)   { this.applicationsManager.stop(); }
        if (this.directionsManager != null)     { this.directionsManager.stop();     }
        if (this.favoritesManager != null)      { this.favoritesManager.stop();      }
        if (this.recipientsManager != null)     { this.recipientsManager.stop();     }
        if (this.messagesManager != null)       { this.messagesManager.stop();       }
        if (this.defaultMessagesManager != null){ this.defaultMessagesManager.stop();       }
        if (this.placesManager != null) { this.placesManager.stop();     }

        //  Stop the managers which may produce network traffic.
        if (this.networkManager != null)  { this.networkManager.stop();  }
        if (this.locationManager != null) { this.locationManager.stop(); }
        if (this.userManager != null)     { this.userManager.stop();  }
        if (this.historyManager != null)  { this.historyManager.stop(); }
        if (this.groupManager != null)    { this.groupManager.stop();    }
        
        // Stop the card and POI managers
        if (this.cardManager != null) { this.cardManager.stop(); }
        if (this.poiManager != null) { this.poiManager.stop(); }
        
        // Stop the customer-facing pickup manager
        if (this.customerPickupManager != null) { this.customerPickupManager.stop(); }
        
        // Stop the chat manager
        if (this.chatManager != null) { this.chatManager.stop(); }

        // Stop health check.
        if (this.coreHealthCheck != null) { this.coreHealthCheck.stop(); }

        //  Remove all listeners.
        this.eventSink.removeAllListeners();

        //  Stop debug last.
        Debug.stop(briroto);
    }

    //  Used to activate and deactivate Briroto.
    public int setActive(boolean active)
    {
        // Before start() the reference count is left untouched and -1 is returned, which callers
        // can tell apart from a real count of zero or more.
        if (this.started == false) {
            return -1;
        }

        //  Adjust active references.
        this.activeRefs += (active) ? 1 : -1;
        // Once the count reaches zero or below it is pinned back to 0, so extra false calls cannot
        // leave a deficit that later true calls would have to pay off.
        if (activeRefs <= 0) {

            //  The count of active references never goes below zero.
            activeRefs = 0;

            // Deactivation is scheduled only when the engine is active and nothing is already
            // pending, so repeated false calls never queue a second task.
            if (this.active && (this.pendingDeactivation == null)) {
                //  In background mode 2 deactivation is delayed; otherwise it happens right away.
                if (Concurrent.getBackgroundMode() == 2) {
                    this.pendingDeactivation = new DeactivateTask(Helpers.wrapThis(this));
                    this.handler.postDelayed(this.pendingDeactivation, 2000);
                } else {
                    applyActiveState(false);
                }
            }
        }
        else {
            //  If we have an existing pending task, cancel it.
            if (this.pendingDeactivation != null) {
                this.handler.cancel(this.pendingDeactivation);
                this.pendingDeactivation = null;
            }

            //  If we aren't active, go active.
            if (this.active == false) {
                applyActiveState(true);
            }
        }

        //  Add some debug.
        Debug.log(
               1,
               "[Briroto.setActive] Active references: " + Helpers.toString(this.activeRefs));

        //  Return active count.
        return this.activeRefs;
    }

    //  Returns to the caller if we are currently active or not.
    public boolean isActive()
    {
        return this.active;
    }

    //  Indicate if any tickets are being shared.
    public boolean isSharing()
    {
        // Sharing needs both the config flag and at least one active ticket in history; the state
        // event fires only when the result differs from the cached flag, so repeated calls do not
        // send duplicate events.
        boolean sharing = this.config.isSharingLocation() && getHistoryManager().anyActive(false);
        if (sharing != this.sharingLocation) {
            this.sharingLocation = sharing;
            this.eventsOccurred(Helpers.wrapThis(this), 65538, (this.sharingLocation) ? 8192 : 16384, null);
        }
        return sharing;
    }

    //  Indicates if we have valid sibling tickets.
    public boolean isSharingSiblings()
    {
        return (this.active && getHistoryManager().anyActive(true));
    }

    //  Indicates if we are supposed to be posting/querying.
    public boolean okToPost()
    {
        //  Figure out if we are sharing or not.  Must pay attention to the order here.
        boolean sharingLocation = isSharing();

        //  Start/stop location as appropriate.
        this.getLocationManagerPrivate().startStopLocation(sharingLocation);

        //  Update keep awake status, must come after isSharing() call above
        this.getBatteryManagerPrivate().setKeepAwake();

        //  Decide if we should post or not (For simplicity, this first if should be the only place where a "don't post" decision is made:
        if (this.getBatteryManager().isBatteryOk() == false) {
            /* ok to not post */
        }
        else if (sharingLocation) {
            return true;
        }
        else if (isWatching() || isSharingSiblings()) {
            /* stats only */
            return true;
        }
        else if (this.serverPost.haveDataToPost()) {
            /* post deletes, group ops, etc */
            return true;
        }

        // no post needed
        return false;
    }


    /*
    ==========  GBriroto Implementation  ==========
     */

    public GAvatarUploader getAvatarUploader()
    {
        if (this.started == false) {
            return null;
        }

        if (this.avatarUploader == null) {
            this.avatarUploader = new AvatarUploadManager();
            this.avatarUploader.start(Helpers.wrapThis(this));
        }

        return this.avatarUploader;
    }

    public GNetworkManager getNetworkManager() {
      if (this.ready == false) {
        return null;
      }

      if (this.networkManager == null) {
        this.networkManager = new NetworkManager();
        if (this.started == true) {
          this.networkManager.start(Helpers.wrapThis(this));
        }
      }

      return this.networkManager;
    }

    public GPlaceSearchEngine getPlaceSearchEngine()
    {
        if (this.started == false) {
            return null;
        }

        if (this.placeSearchEngine == null) {
            this.placeSearchEngine = new PlaceSearchEngine();
            this.placeSearchEngine.start(Helpers.wrapThis(this));
        }

        return this.placeSearchEngine;
    }

    public GDirectionsManager getDirectionsManager() {
        if (this.started == false) {
            return null;
        }

        if (this.directionsManager == null) {
            this.directionsManager = new DirectionsManager();
            this.directionsManager.start(Helpers.wrapThis(this));
        }

        return this.directionsManager;
    }

    /**
     * Returns the current expire on arrival setting.
     * @return current setting, or -1 once the engine is started
     */
    public int getExpireOnArrival()
    {
        // Once the engine is started this returns -1 instead of the stored config value.
        if (this.started) {
            return -1;
        } else {
            return this.config.getExpireOnArrival();
        }
    }

    /**
     * Sets the expire on arrival value; ignored once the engine is started.
     * @param expire expire on arrival value
     */
    public void setExpireOnArrival(int expire)
    {
        //  Short-circuit if we already started.
        if (this.started) {
            return;
        }

        this.config.setExpireOnArrival(expire);
    }

    //  Briroto start.
    public void start()
    {
        // start() runs only once, because ready stays true after stop(); a stopped engine cannot
        // be started again on this object.
        if (this.ready == true) {
            return;
        }

        //  Short-form.
        GBrirotoPrivate briroto = Helpers.wrapThis(this);
        // Without a base URL and an API key the engine stays unstarted and every lazy getter keeps
        // returning null.
        if (isConfigured(briroto) == false) {
            return;
        }

        // Both flags are set before any component starts, because the getters called during
        // startup check started or ready.
        this.started = true;
        this.ready = true;
        this.activeRefs = 0;

        //  Start up debug
        Debug.start(briroto);
        Debug.log(1, "[Briroto.start]");

        //  Set a debug metadata field
        GPrimitive currentAccount = this.config.getCurrentAccount();
        if (currentAccount != null) {
            Debug.setUserInfo(currentAccount.getString(Helpers.staticString("un")), null, null, null);
        }
        
        //  Startup the manager that handles the GHandler.
        this.handlerManager = new DelayedHandlerManager(this.handler);
        
        //  Startup the job queue.
        this.jobQueue = new JobQueueImpl(this.handler);
        this.jobQueue.start(2);
        
        //  Startup the services manager.
        this.serviceWrapper.start(briroto);
        
        //  Startup config manager.
        this.config.start(briroto);

        //  Startup the ServerPost manager
        this.serverPost.start(briroto, currentAccount);

        //  Startup the message center manager
        this.messageCenter.start(briroto);
        
        //  Startup the battery manager
        this.batteryManager.start(briroto);
        
        //  Startup the diagnostics manager
        this.diagnosticsManager.start(briroto);
        
        //  Startup the handoff manager
        this.handoffManager.start(briroto);
        
        //  Startup Triggers
        this.triggersManager.start(briroto);

        // Startup Consent.
        this.consentManager.start(briroto);
        
        //  Tell any components we started to start.
        if (this.recipientsManager != null) { this.recipientsManager.start(briroto); }
        if (this.favoritesManager != null)  { this.favoritesManager.start(briroto);  }
        if (this.messagesManager != null    )  { this.messagesManager.start(briroto);  }
        if (this.defaultMessagesManager != null) { this.defaultMessagesManager.start(briroto); }
        if (this.wifiManager != null)  { this.wifiManager.start(briroto);  }
        if (this.placesManager != null)  { this.placesManager.start(briroto);  }
        if (this.ticketProtocol != null)    { this.ticketProtocol.start(briroto);    }
        if (this.pairingManager != null)    { this.pairingManager.start(briroto);    }
        if (this.cardManager != null)       { this.cardManager.start(briroto);       }
        if (this.poiManager != null)        { this.poiManager.start(briroto);        }
        if (this.customerPickupManager != null)   { this.customerPickupManager.start(briroto);   }
        if (this.coreHealthCheck != null)   { this.coreHealthCheck.start(briroto);   }

        // Pre-initialize a few objects to make sure their state machine is running
        getCardManager();
        getPoiManager();

        // Post-initialize the avatar uploader.
        AvatarUploadManager.postInit(briroto);

        // if we're already linked to any external account, enable that manager
        if (this.config.areAccountsLinked() == true) {
            getLinkedAccountsManager();
        }

        //  Attach the diagnostics manager to the crash reporter.
        CrashReporter.setDiagnosticsManager(this.diagnosticsManager);

        //  Fire off an authentication.
        this.serverPost.authenticate();

        //  We are now up and running; flag this is first start, if so.  It needs to
        //   happen at the last possible moment.
        int activeFlags = 64;
        if (this.config.isFirstLaunch() == true) {
            activeFlags |= 4194304;
        }
        this.eventsOccurred(briroto, 1, activeFlags, null);
    }

    //  Indicates if Briroto has been started.
    public boolean isStarted()
    {
        return this.started;
    }

    //  Used to handle any limited memory conditions.
    public void onLowMemory()
    {
        //  Short-circuit if we aren't initialized.
        if (this.started == false) {
            return;
        }
        
        //  Propagate event to components.
        getImageCachePrivate().onLowMemory();
    }

    //  Listener management.
    public boolean addListener(GEventListener listener)
    {
        return this.eventSink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return this.eventSink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return this.eventSink.getListeners();
    }

    //  Finds the sinks the given listener is attached to.
    public GArray<GEventSink> findSinks(GEventListener listener)
    {
        if (listener == null) {
            return null;
        }
        return ListenerCollector.collectListenerSinks(Helpers.wrapThis(this), listener);
    }

    //  Event handling.
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        this.eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    //  Listener derivation.  If you call eventsOccurred on the destination
    //  sink this will derive any listeners on the originator.
    public void deriveContext(GEventSink originator)
    {
        this.eventSink.deriveContext(originator);
    }
    
    //  Context management.
    public void associateContext(long key, Object value)
    {
        this.eventSink.associateContext(key, value);
    }

    public Enumeration<Long> getContextKeys()
    {
        return this.eventSink.getContextKeys();
    }

    public boolean hasContext(long key)
    {
        return this.eventSink.hasContext(key);
    }

    public Object getContext(long key)
    {
        return this.eventSink.getContext(key);
    }

    public void clearContext(long key)
    {
        this.eventSink.clearContext(key);
    }

    //  Used to see if an account exists.
    public boolean hasUserAccount()
    {
    	return (this.config.getCurrentAccount() != null);
    }
    
    //  Stores the profile to be used for account creation.
    public boolean login(GPrimitive profile)
    {
    	//  If an account exists, don't even need to login again. 
    	if (ready || hasUserAccount()) {
    		return false;
    	}
    	
    	this.accountProfile = profile;
    	return true;
    }
    
    //  Single call to wipe the local user store and reload the configuration.
    public boolean logout()
    {
    	//  Short-circuit if we already started -- logout is only allowed before starting.
    	if (started) {
    		return false;
    	}
    	
        //  Clear the current saved configuration for accounts only.
        this.config.wipeAccounts();

    	//  Open the context (file store) to start logging the user out.
    	GDirectory context = HalFactory.openDirectory(getContextHolder().getContext(), null, true);
    	// When the directory cannot be opened the files stay on disk, but config is still reloaded
    	// and true is returned.
    	if (context != null) {
            //  Delete the stored config
            ConfigStore.deleteConfigFile(context, this.prefix);

            //  Delete the other stores.
            UserManager.deleteStore(context, this.prefix);
            GroupManagerImpl.deleteStoredGroups(context, this.prefix);
            TicketHistoryStore.deleteHistoryFile(context, this.prefix);
            FavoritesManagerImpl.deleteSyncedFavorites(context, this.prefix);
            ConsentManager.deleteConsentFile(context, this.prefix);
            CardManager.removeCardTypes(context, this.prefix);
    	}

    	//  Reload from deleted config and return true.
        this.config.load(getContextHolder(), this.prefix, this.baseUrl, this.apiKey);

        return true;
    }

    //  Debug levels (valid range 1 to 7).
    public void overrideLoggingLevels(int fileLevel, int debugLevel)
    {
        // Both levels must be in the range 1 to 7; if either is outside it, neither is changed.
        if ((fileLevel < 1) || (fileLevel > 7)) {
            return;
        }
        if ((debugLevel < 1) || (debugLevel > 7)) {
            return;
        }
        Debug.overrideLoggingLevels(fileLevel, debugLevel);
    }

    public void overrideDebugLoggingLevel(int debugLevel)
    {
        if ((debugLevel < 1) || (debugLevel > 7)) {
            return;
        }
        Debug.overrideDebugLoggingLevel(debugLevel);
        // Unlike overrideLoggingLevels(), this also writes the debug level into config and saves
        // it, so it persists.
        GPrimitive map = this.config.getContents();
        map.put(Helpers.staticString("g.dbgLog"), debugLevel);
        this.config.save();
    }

    public int getDebugLoggingLevel()
    {
        return Debug.getDebugLoggingLevel();
    }

    public void setEtaMode(int etaMode)
    {
        this.etaMode = etaMode;
        // Before start() only the field is stored; the directions manager does not exist yet and
        // no other code here applies etaMode later.
        if (this.started) {
            // Only mode 2 turns ETA on; every other value turns it off.
            if (2 == etaMode) {
                getDirectionsManagerPrivate().setEtaEnabled(true);
            }
            else {
                getDirectionsManagerPrivate().setEtaEnabled(false);
            }
        }
    }

    public int getEtaMode()
    {
        return this.etaMode;
    }

    //  Set history restore.
    public void setRestoreHistory(boolean enable)
    {
        //  Short-circuit if we already started.
        if (this.started) {
            return;
        }

        //  Save the new value.
        this.restoreHistory = enable;
    }

    public boolean isHistoryRestored()
    {
        return this.restoreHistory;
    }
    //  Set the history lookback.
    public void setHistoryLookback(long lookback)
    {
        // Negative values other than -1 are ignored and the earlier lookback stays.
        if ((lookback < 0) && (lookback != -1)) {
            return;
        }
        this.historyLookback = lookback;
    }

    //  Retrieve the history lookback.
    public long getHistoryLookback()
    {
        return this.historyLookback;
    }

    @Override
    public void setCardActivityLookback(long lookback)
    {
        // Negative lookbacks are ignored, so zero is the smallest value that can be stored.
        if (lookback >= 0) {
            this.cardActivityLookback = lookback;
        }
    }

    @Override
    public long getCardActivityLookback()
    {
        return this.cardActivityLookback;
    }

    @Override
    public void setCardActivityLookbackEnabled(boolean enabled)
    {
        this.cardActivityLookbackEnabled = enabled;
    }

    @Override
    public boolean getCardActivityLookbackEnabled()
    {
        return this.cardActivityLookbackEnabled;
    }

    //  Set SMS scraping.
    public void enableSmsScraping(boolean enable)
    {
        //  Short-circuit if we already started.
        if (this.started) {
            return;
        }

        //  Save the new value.
        this.smsScraping = enable;
    }

    public boolean isSmsScrapingEnabled()
    {
        return this.smsScraping;
    }

    //  Set invite viewers tracking.
    public void enableInviteViewersTracking(boolean enable)
    {
        //  Short-circuit if we already started.
        if (this.started) {
            return;
        }

        //  Save the new value.
        this.inviteViewersTracking = enable;
    }

    public boolean isInviteViewersTrackingEnabled()
    {
        return this.inviteViewersTracking;
    }

    //  Set Applications Manager.
    public void enableApplicationsManager(boolean enable)
    {
        //  Short-circuit if we already started.
        if (this.started) {
            return;
        }

        //  Save the new value.
        this.applicationsManagerEnabled = enable;
    }

    public boolean isApplicationsManagerEnabled()
    {
        return this.applicationsManagerEnabled;
    }

    //  Get the Account Profile constructed by custom login.
    public GPrimitive getAccountProfile()
    {
    	return this.accountProfile;
    }

    //  Finish initializing account with email address and nickname.
    public GEventSink confirmAccount(String email, GPrimitive params)
    {
        // if account login completed, nothing to init
        if (this.ready) {
            return null;
        }

    	//  Check if we already have an active account before logging in again.
    	if (hasUserAccount()) {
    	    return null;
    	}

        //  Start the account confirmation.
        return AccountManagerImpl.startConfirmation(Helpers.wrapThis(this), email, params);
    }

    public boolean isFirstLaunch()
    {
        return this.config.isFirstLaunch();
    }

    //  The GConfig which configures the Briroto engine.
    public GConfig getConfig()
    {
        return this.config;
    }
    public GConfigPrivate getConfigPrivate()
    {
        return this.config;
    }

    //  Accessors for internal objects.
    public GContextHolder getContextHolder()
    {
        return this.contextHolder;
    }

    public GBatteryManager getBatteryManager()
    {
        // Returns null until start() has set ready, even though the battery manager exists since
        // construction.
        return (this.ready) ? this.batteryManager : null;
    }
    public GBatteryManagerPrivate getBatteryManagerPrivate()
    {
        return (GBatteryManagerPrivate) this.getBatteryManager();
    }
    
    public GChatManager getChatManager()
    {
        //  Instantiate if needed
        if (chatManager == null) {
            chatManager = new ChatManager();
            if (started) {
                chatManager.start(Helpers.wrapThis(this));
            }
        }
        
        return chatManager;
    }
    public GChatManagerPrivate getChatManagerPrivate()
    {
        return (GChatManagerPrivate) this.getChatManager();
    }
    
    public int canDeviceSendSms()
    {
        return getSmsProvider().canDeviceSendSms();
    }

    public void verify()
    {
        this.contextHolder.verifyFullConfiguration(Helpers.wrapThis(this));
    }

    public void setBuildName(String buildName)
    {
        StaticConfig.BUILD_NAME = buildName;
    }

    public GCorrectedTime getCorrectedTime()
    {
        return this.correctedTime;
    }

    public long getTime()
    {
        return this.correctedTime.getTime();
    }
    
    public GServerPost getServerPost()
    {
        return this.serverPost;
    }
    
    public GMessageCenter getMessageCenter()
    {
        return (this.started) ? this.messageCenter : null;
    }
    
    public GDiagnosticsManager getDiagnosticsManager()
    {
      return this.diagnosticsManager;
    }

    public GHandoffManager getHandoffManager()
    {
        return this.handoffManager;
    }

    public GTriggersManagerPrivate getTriggersManagerPrivate()
    {
        return (GTriggersManagerPrivate) this.getTriggersManager();
    }

    @Override
    public String getApiVersion() {
        return new StringBuilder(10)
            .append(2)
            .append('.')
            .append(108)
            .append('.')
            .append(258)
            .toString();
    }

    @Override
    public String getApiVersionFull() {
        return new StringBuilder(20)
            .append(getApiVersion())
            .toString();
    }

    public String getAccessToken()
    {
        //  Short-circuit if we aren't initialized.
        if (this.started == false) {
            return null;
        }

        // When config has no token, the server post's token is reported as refused, and the null
        // token is still returned.
        String token = this.config.getAccessToken();
        if (token == null) {
            String postToken = this.serverPost.getAccessToken();
            if (postToken != null) {
                ((CommandHandler)this.serverPost).accessTokenRefused(postToken);
            }
        }

        return token;
    }

    //  Device token registration.
    public void registerDeviceToken(String token)
    {
        String pushType = Platform.getPushType();
        registerDeviceToken(pushType, token);
    }

    public boolean hasValidDeviceToken()
    {
        return hasValidDeviceToken(Platform.getPushType());
    }

    public void unregisterDeviceToken()
    {
        String pushType = Platform.getPushType();
        unregisterDeviceToken(pushType);
    }

    public void handleRemoteNotification(String msg)
    {
        handleRemoteNotification(msg, null);
    }

    //  Sends a notification to the task agent.
    public void notifyTaskAgent(String agentId, String message)
    {
        NotifyAgentTask endpoint = new NotifyAgentTask(agentId, message);
        getServerPost().invokeEndpoint(endpoint, true);
    }

    //  Ticket request.
    public void requestTicket(GTicket ticket)
    {
        //  Short-circuit if we aren't initialized.
        if (this.started == false) {
            return;
        }

        GArray<GInvite> invites = ticket.getInvites();
        // A creation request is made only for a ticket with exactly one invite and ticket state 1;
        // anything else is silently ignored.
        GInvite invite = ((invites != null) && (invites.length() == 1)) ? invites.at(0) : null;
        if ((invite != null) && (1 == ticket.getState())) {
            // apply the brand to the invite
            invite.applyBrand(this.brand);

            // add to recipients
            GRecipientsManager recip = getRecipientsManager();
            recip.addRecipient(invite);

            // Kick off creation request job
            CreateRequestJob job = new CreateRequestJob(Helpers.wrapThis(this), (GTicketPrivate)ticket, (GInvitePrivate)invite);
            this.serverPost.invokeEndpoint(job, true);
        }
    }

    // Ticket sending.  Hands the ticket to the history manager.
    public boolean sendTicket(GTicket ticket)
    {
        //  Short-circuit if we aren't initialized.
        if (this.started == false) {
            return false;
        }

        // check if we have the required consent to send tickets on the user's behalf
        if (! consentManager.hasConsent()) {
          return false;
        }

        // Set into History Manager's queue
        GHistoryManagerPrivate history = getHistoryManagerPrivate();
        return history.sendTicket(ticket);
    }

    //  Handles a location that was declined.
    public void declineLocation(GLocation location)
    {
        //  Tell location manager to stop location if we are no longer sharing location.
        if (this.isSharing() == false) {
            GLocationManagerPrivate locationMgr = getLocationManagerPrivate();
            locationMgr.startStopLocation(false);
        }
    }

    //  Handles a new location.
    public void addLocation(GLocation location)
    {
        // Corrected time is read once so that history and the posted location use the same
        // timestamp.
        long now = this.correctedTime.getTime();

        // While inactive, history state is refreshed before sharing is checked, so tickets that
        // expired in the background stop sharing.
        if (this.active == false) {
            GHistoryManagerPrivate historyMgr = getHistoryManagerPrivate();
            historyMgr.updateState(now);

            //  In background mode 1 check the battery before going on.
            if (Concurrent.getBackgroundMode() == 1) {
                GBatteryManagerPrivate batteryMgr = getBatteryManagerPrivate();
                batteryMgr.updateStatus();
                if (batteryMgr.isBatteryOk() == false) {
                    //  Battery isn't ok, out of here.
                    return;
                }
            }
        }

        //  If we are actively sharing, need to insert the new location.
        boolean sharing = isSharing();
        if (sharing) {
            //  Add the location.
            this.serverPost.addLocation(now, location);
        }
        else {
            //  Tell location manager to stop location if we aren't already.
            GLocationManagerPrivate locationMgr = getLocationManagerPrivate();
            locationMgr.startStopLocation(false);

            //  Flush out any old locations that may be sitting in the queue.
            if (this.serverPost.haveLocationsToPost() == true) {
                this.serverPost.doPost();
            }
        }

        //  Update the self location.
        GUserManagerPrivate userManager = getUserManagerPrivate();
        // The third argument is true only when the engine is active and sharing at the same time.
        userManager.setSelfLocation(location, sharing, (this.active && sharing));

        //  Update availability
        this.serviceWrapper.updatePushAvailability();
    }

    //  All invites should have the specified brand overlaid on them.
    public void setBrand(String brand)
    {
        // Empty or null brands are stored as given; others are lower-cased, so brand checks
        // elsewhere need not care about case.
        if (Helpers.isEmpty(brand)) {
            this.brand = brand;
        }
        else {
            this.brand = brand.toLowerCase();
        }
    }

    //  The GHandler which Briroto uses to organize work.
    public GHandler getHandler()
    {
        return this.handler;
    }
    public void setHandler(GHandler ehandler)
    {
        //  Short-circuit if we already started or the handler is null.
        if ((this.started == true) || (ehandler == null)) {
            return;
        }

        this.handler = ehandler;
    }

    //  The GHandlerManager used to postTask sets of work.
    public GHandlerManager getHandlerManager()
    {
        return this.handlerManager;
    }
    public GJobQueue getJobQueue()
    {
        return (this.started) ? this.jobQueue : null;
    }
    public boolean isPushEchoingEbabled()
    {
        return this.pushEchoing;
    }
    public void enablePushEchoing(boolean enable)
    {
        this.pushEchoing = enable;
    }
    public void enableXoANotifications(boolean enable)
    {
        //  Make call to the services manager.
        this.serviceWrapper.enableXoANotifications(enable);
    }

    //  Used to access the image cache.
    public GImageCache getImageCache()
    {
        if (this.started == false) {
            return null;
        }

        if (this.imageCache == null) {
            this.imageCache = new ImageCacheImpl();
            this.imageCache.start(Helpers.wrapThis(this));
        }

        return this.imageCache;
    }

    //  Creates a snapshot image of an invite; needs a started engine and auth state 3.
    public GImage createInviteSnapshot(String inviteCode, GPrimitive data, GPrimitive extras)
    {
        // A snapshot needs a non-empty code, data, a started engine and server auth state 3;
        // otherwise null is returned and no job is queued.
        if (!Helpers.isEmpty(inviteCode) && (data != null) && this.started && (3 == this.serverPost.getAuthState())) {
            ImageImpl image = new ImageImpl();
            getImageCachePrivate().getJobQueue().addJob(
                    new InviteSnapshotRequest(Helpers.wrapThis(this), image, inviteCode, data, extras));
            return image;
        }
        return null;
    }

    //  Used to access the content resolver.
    public GContentResolver getContentResolver()
    {
        if (this.started == false) {
            return null;
        }

        if (this.contentResolver == null) {
            this.contentResolver = new ContentResolverImpl();
        }

        return this.contentResolver;
    }

    //  Used to access the notification center.
    public GNotificationCenter getNotificationCenter()
    {
        if (this.started == false) {
            return null;
        }

        if (this.notificationCenter == null) {
            this.notificationCenter = new NotificationCenterImpl(this.contextHolder, this.prefix);
            this.notificationCenter.start(Helpers.wrapThis(this));
        }

        return this.notificationCenter;
    }


    //  Used to access ticket protocol information.
    public GTicketProtocol getTicketProtocol()
    {
        if (this.ticketProtocol == null) {
            this.ticketProtocol = new TicketProtocolImpl();
            if (this.started == true) {
                this.ticketProtocol.start(Helpers.wrapThis(this));
            }
        }

        return this.ticketProtocol;
    }

    public GWifiManager getWifiManager() {
        if (this.wifiManager == null)
        {
            this.wifiManager = new WifiManagerImpl();
            if (started)
                this.wifiManager.start(Helpers.wrapThis(this));
        }

        return this.wifiManager;
    }

    //  Used to access applications information.
    public GApplicationsManager getApplicationsManager()
    {
        if (this.ready == false) {
            return null;
        }

        if (this.applicationsManager == null) {
            this.applicationsManager = new ApplicationsManager();
            if (this.started == true) {
                this.applicationsManager.start(Helpers.wrapThis(this));
            }
        }

        return this.applicationsManager;
    }

    //  Used to access linked accounts information.
    public GLinkedAccountsManager getLinkedAccountsManager()
    {
        if (this.ready == false) {
            return null;
        }

        if (this.linkedAccountsManager == null) {
            this.linkedAccountsManager = new LinkedAccountsManager();
            if (this.started == true) {
                this.linkedAccountsManager.start(Helpers.wrapThis(this));
            }
        }

        return this.linkedAccountsManager;
    }
    public GLinkedAccountsManagerPrivate getLinkedAccountsManagerPrivate()
    {
        return (GLinkedAccountsManagerPrivate) this.getLinkedAccountsManager();
    }

    //  Used to access pairing manager.
    public GPairingManager getPairingManager()
    {
        if (this.ready == false) {
            return null;
        }

        if (this.pairingManager == null) {
            this.pairingManager = new PairingManager();
            if (this.started == true) {
                this.pairingManager.start(Helpers.wrapThis(this));
            }
        }

        return this.pairingManager;
    }

    //  Used to access cards manager.
    public GCardManager getCardManager()
    {
        //  Short-circuit if cards are disabled (at account level).
        if ((this.ready == false) || (this.config.areCardsEnabled() == false)) {
            return null;
        }

        //  Instantiate if needed.
        if (this.cardManager == null) {
            this.cardManager = new CardManager();
            if (this.started == true) {
                this.cardManager.start(Helpers.wrapThis(this));
            }
        }

        return this.cardManager;
    }
    public GCardManagerPrivate getCardManagerPrivate()
    {
        return (GCardManagerPrivate) this.getCardManager();
    }

    //  Used to access POIs manager.
    public GPoiManager getPoiManager()
    {
        //  Short-circuit if POIs are disabled (at account level).
        if ((this.ready == false) || (this.config.arePoisEnabled() == false)) {
            return null;
        }

        //  Instantiate if needed.
        if (this.poiManager == null) {
            this.poiManager = new PoiManager();
            if (this.started == true) {
                this.poiManager.start(Helpers.wrapThis(this));
            }
        }

        return this.poiManager;
    }
    public GPoiManagerPrivate getPoiManagerPrivate()
    {
        return (GPoiManagerPrivate) this.getPoiManager();
    }

    public GCustomerPickupManager getCustomerPickupManager()
    {

        //  Instantiate if needed.
        if (this.customerPickupManager == null) {
            this.customerPickupManager = new PickupManager();
            if (this.started == true) {
                this.customerPickupManager.start(Helpers.wrapThis(this));
            }
        }

        return this.customerPickupManager;
    }
    public GCustomerPickupManagerPrivate getCustomerPickupManagerPrivate()
    {
        return (GCustomerPickupManagerPrivate) this.getCustomerPickupManager();
    }

    //  Used to access the core health check.
    public GCoreHealthCheck getCoreHealthCheck()
    {
        if (this.coreHealthCheck == null) {
            this.coreHealthCheck = new CoreHealthCheck();
            if (this.started == true) {
                this.coreHealthCheck.start(Helpers.wrapThis(this));
            }
        }

        return this.coreHealthCheck;
    }

    //  Used to access Triggers manager.
    @Override
    public GTriggersManager getTriggersManager() {
        //  Only available once started.
        if (!started) return null;

        if (this.triggersManager == null) {
            this.triggersManager = new TriggersManager();
            this.triggersManager.start(Helpers.wrapThis(this));
        }

        return this.triggersManager;
    }

    //  Used to access consent manager.
    @Override
    public GConsentManager getConsentManager() {
        //  Always return instance.
        if (this.consentManager == null) {
            this.consentManager = new ConsentManager();
            if (this.started) {
                this.consentManager.start(Helpers.wrapThis(this));
            }
        }
        return this.consentManager;
    }

    //  Used to access favorites manager.
    public GFavoritesManager getFavoritesManager()
    {
        if (this.favoritesManager == null) {
            this.favoritesManager = new FavoritesManagerImpl();
            // Stored favorites are loaded at creation even before start(), so they can be read
            // before the engine runs.
            this.favoritesManager.load(this.contextHolder, this.prefix);

            if (this.started == true) {
                this.favoritesManager.start(Helpers.wrapThis(this));
            }
        }

        return this.favoritesManager;
    }

    //  Used to access recipients manager.
    public GRecipientsManager getRecipientsManager()
    {
        if (this.recipientsManager == null) {
            this.recipientsManager = new RecipientStore();

            if (this.started == true) {
                this.recipientsManager.start(Helpers.wrapThis(this));
            }
        }

        return this.recipientsManager;
    }

    //  Indicate whether sibling tickets are allowed.
    public void allowSiblingTickets(boolean shouldAllow)
    {
        if (this.started) {
            return;
        }

        this.siblingTicketsAllowed = shouldAllow;
    }

    public boolean areSiblingTicketsAllowed()
    {
        return this.siblingTicketsAllowed;
    }

    public GEventSink decodeInvite(String code, int flags)
    {
        return decodeInvite(code, flags, null);
    }

    @Override
    public GEventSink decodeInvite(String code, int flags, GInvite referrer)
    {
        // The code is cleaned before the started check; a null result means it is not a usable
        // invite code.
        String inviteCode = cleanupInviteCode(code);

        // Validate invite code
        if (!started || inviteCode == null) {
            return null;
        }
        
        Debug.log(1, "[Briroto.decodeInvite] Code: " + inviteCode);

        //  What kind of invite code is this? Aspect 0 is not a usable code.
        int aspect = TicketCode.getInviteAspect(inviteCode);
        if (aspect == 0) {
            return null;
        }

        //  Create a sink so we can dispatch the proper results back to the
        //  caller.
        CommonEventSink commonSink = new CommonEventSink();
        // The cleaned code is stored on the sink under a fixed context key so handlers can get it
        // back.
        commonSink.associateContext(281474976710657L, inviteCode);
        
        //  GBriroto short-form.
        GBrirotoPrivate brirotoPrivate = Helpers.wrapThis(this);

        switch (aspect) {
            case 3:

                //  If cards are disabled (at account level) ignore the code.
                if (this.config.areCardsEnabled() == false) {
                    commonSink.eventsOccurred(brirotoPrivate, 2, 2, inviteCode);
                    break;
                }

                //  Use the card manager.
                GCardManagerPrivate cardManager = getCardManagerPrivate();
                cardManager.decodeInvite(commonSink, inviteCode, flags, referrer);

                break;

            case 1:
            // Aspects 1 and 2 are sent to the server to resolve.
            case 2: {

                //  The server will resolve the code.
                InviteRequest request = new InviteRequest(brirotoPrivate, inviteCode, commonSink, flags, referrer);
                this.serverPost.invokeEndpoint(request, true);
                break;
            }

            default:
                //  We have an invalid code.
                commonSink.eventsOccurred(brirotoPrivate, 2, 2, inviteCode);
                break;
        }

        //  Hand back the sink so the client can customize it for specific
        //  work and get status updates.
        return commonSink;
    }

    //  Indicate if any given invite code is valid or not.
    public String cleanupInviteCode(String code)
    {
        return TicketCode.cleanupInviteCode(code);
    }

    //  Compares two invite codes; the first must be a valid code.
    public boolean compareInviteCodes(String first, String second)
    {
        String cleanFirst = TicketCode.cleanupInviteCode(first);
        // The raw strings are compared; cleanup of the first only decides whether a match counts.
        return Helpers.safeEquals(first, second) && (cleanFirst != null);
    }

    public int getInviteAspect(String code)
    {
        // Empty codes, and codes that fail cleanup, report aspect 0.
        if (Helpers.isEmpty(code)) {
            return 0;
        }

        // Clean up the code before checking its aspect.
        String postfix = cleanupInviteCode(code);
        if (postfix == null) {
            return 0;
        }

        return TicketCode.getInviteAspect(postfix);
    }

    //  This API extracts briroto invite codes from input message
    public GArray<String> extractInviteCodes(String message)
    {
        //  Make sure we have something usable
        if (Helpers.isEmpty(message)) {
            return null;
        }

        // parse string for full urls
        UrlParser uriParser = new UrlParser();
        uriParser.parseUrls(message, config.getSupportedServersAndSchemes(), false);

        // return any codes discovered
        return uriParser.getInviteCodes();
    }

    public boolean openUrl(String url, int flags, GInvite referrer)
    {
        //  Make sure we have something usable
        if ((this.started == false) ||
            (Helpers.isEmpty(url) == true)) {
            return false;
        }

        Debug.log(1, "[Briroto.openUrl] Message: " + url);

        // short-circuit
        GBriroto briroto = Helpers.wrapThis(this);

        // url parser
        UrlParser uriParser = new UrlParser();
        uriParser.parseUrls(url, this.config.getSupportedServersAndSchemes(), false);

        // if there's an initial name and avatar, apply them
        applyInitialProfile(uriParser.getInitialNickname(), uriParser.getInitialAvatar());

        // validate url is valid briroto server
        String server = uriParser.getServer();
        if (this.config.isServerSupported(server) == false) {
            //  Invalid URL, let interested parties know
            eventsOccurred(briroto, 65538, 32768, server);
        }
        else {
            //  Decode each invite code found.
            GArray<String> codes = uriParser.getInviteCodes();
            if (null != codes) {
                int cnt = codes.length();
                if (cnt > 0) {
                    Vector events = new GVector(cnt);
                    // Codes whose decode returns null are left out, so the event may carry fewer
                    // sinks than codes found.
                    for (int k = 0; k < cnt; ++k) {
                        GEventSink event = decodeInvite(codes.at(k), flags, referrer);
                        if (null != event) events.addElement(event);
                    }
                    eventsOccurred(briroto, 65538, 1, events);
                }
            }
            /*
                Handle view public group
             */
            GArray<String> groups = uriParser.getPublicGroups();
            if (null != groups) {
                int cnt = groups.length();
                if (cnt > 0) {
                    Vector events = new GVector(cnt);
                    for (int k = 0; k < cnt; ++k) {
                        String gid = groups.at(k);

                        // handle joinOnly option (flag bit 1)
                        if ((flags & 1) != 0) {
                            // launch join only group activity
                            GroupInviteImpl gfeInviteWrapper = new GroupInviteImpl(gid, referrer);
                            getGroupManager().eventsOccurred(briroto, 9, 1, gfeInviteWrapper);
                        }
                        else {
                            // group mgr will lookup group in local cache
                            GEventSink sink = getGroupManager().viewGroup(gid);
                            events.addElement(sink);
                        }
                    }
                    eventsOccurred(briroto, 65538, 8, events);
                }
            }
        }

        // viewer
        String viewerToken = uriParser.getViewer();
        // Viewer token, ticket, screen and log level are handled even when the server is
        // unsupported.
        if (Helpers.isEmpty(viewerToken) == false) {
            this.config.setViewerToken(viewerToken);
        }

        // ticket?
        GTicket ticket = uriParser.getTicket();
        if (null != ticket) {
            this.eventsOccurred(briroto, 65538, 2, ticket);
        }

        // screen?
        String screenCode = uriParser.getScreen();
        if (null != screenCode) {
            this.eventsOccurred(briroto, 65538, 4, screenCode);
        }

        // logging level
        String logLevel = uriParser.getLogLevel();
        if (Helpers.isEmpty(logLevel) == false) {
            this.config.setFileLevel(logLevel);
            this.config.setDebugLevel(logLevel);
            this.config.save();
            Debug.updateLevels(this.config);

            // flags
            int flag = (5L > this.config.getFileLevel()) ?
                        128 :
                        256 ;

            // broadcast level change
            eventsOccurred(briroto, 65538, flag, null);
        }

        return true;
    }

    /**
     * Applies the initial profile associated with the URL, i.e. name and avatar URL.
     *
     * @param nickname initial nickname
     * @param avatarUrl initial avatar URL
     */
    public void applyInitialProfile(String nickname, String avatarUrl)
    {
        //  If Briroto isn't started, ignore.
        if (! this.started) {
            return;
        }

        //  If the name and avatar URL are both empty, ignore.
        if (Helpers.isEmpty(nickname) && Helpers.isEmpty(avatarUrl)) {
            return;
        }

        //  Invoke the profile initializer without a drawable.
        ProfileInitializer profileInit = new ProfileInitializer();
        profileInit.initProfileWithoutDrawable(Helpers.wrapThis(this), nickname, avatarUrl);
    }

    public void setSmsSendMode(int smsSendMode)
    {
        // Modes 1 and 3 are always accepted; mode 2 only when canDeviceSendSms() does not report
        // 3; any other value is ignored.
        if (1 == smsSendMode)
        {
            this.smsSendMode = smsSendMode;
        }
        else if (3 == smsSendMode)
        {
            this.smsSendMode = smsSendMode;
        }
        else if (2 == smsSendMode)
        {
            if (3 != canDeviceSendSms())
            {
                this.smsSendMode = smsSendMode;
            }
        }
    }
    public int getSmsSendMode()
    {
        return this.smsSendMode;
    }
    public void setRemoteLoggingEnabled(boolean enabled) {
      config.setRemoteLoggingEnabled(enabled);
      Debug.setRemoteLoggingEnabled(enabled);
    }

    //  Messages Manager
    public GMessagesManager getMessagesManager()
    {
        if (this.messagesManager == null) {
            this.messagesManager = new MessagesManagerImpl();
            this.messagesManager.load(this.contextHolder, this.prefix);

            if (this.started == true) {
                this.messagesManager.start(Helpers.wrapThis(this));
            }
        }

        return this.messagesManager;
    }
    public GDefaultMessagesManager getDefaultMessagesManager()
    {
        if (this.defaultMessagesManager == null) {
            this.defaultMessagesManager = new MessageHistoryManager();
            this.defaultMessagesManager.load(this.contextHolder, this.prefix);

            if (this.started == true) {
                this.defaultMessagesManager.start(Helpers.wrapThis(this));
            }
        }

        return this.defaultMessagesManager;
    }

    //  Places Manager
    public GPlacesManager getPlacesManager()
    {
        if (this.placesManager == null) {
            this.placesManager = new PlaceStore();
            this.placesManager.load(this.contextHolder, this.prefix);

            if (this.started == true) {
                this.placesManager.start(Helpers.wrapThis(this));
            }
        }

        return this.placesManager;
    }

    public GSmsProvider getSmsProvider()
    {
        if (this.smsProvider == null) {
            this.smsProvider = HalFactory.createSmsProvider(this.contextHolder.getContext());
        }
        return this.smsProvider;
    }

    public GLocationManagerPrivate getLocationManagerPrivate()
    {
        return (GLocationManagerPrivate) this.getLocationManager();
    }
    public GUserManagerPrivate getUserManagerPrivate()
    {
        return (GUserManagerPrivate) this.getUserManager();
    }
    public GHistoryManagerPrivate getHistoryManagerPrivate()
    {
        return (GHistoryManagerPrivate) this.getHistoryManager();
    }
    public GNetworkManagerPrivate getNetworkManagerPrivate()
    {
        return (GNetworkManagerPrivate) this.getNetworkManager();
    }
    public GImageCachePrivate getImageCachePrivate()
    {
        return (GImageCachePrivate) this.getImageCache();
    }
    public GDirectionsManagerPrivate getDirectionsManagerPrivate() {
        return (GDirectionsManagerPrivate) getDirectionsManager();
    }

    //  Prefix accessor.
    public String getPrefix()
    {
        return this.prefix;
    }

    public String getBaseUrl()
    {
        return this.baseUrl;
    }

    public String getApiKey()
    {
        return this.apiKey;
    }

    public String getBrand()
    {
        return this.brand;
    }

    public GLocationManager getLocationManager()
    {
        if (this.ready == false) {
            return null;
        }

        if (this.locationManager == null) {
            this.locationManager = new LocationManagerImpl();
            if (this.started == true) {
                this.locationManager.start(Helpers.wrapThis(this));
            }
        }

        return this.locationManager;
    }

    public GGroupManager getGroupManager()
    {
        if (this.ready == false) {
            return null;
        }

        if (this.groupManager == null) {
            this.groupManager = new GroupManagerImpl();
            if (this.started == true) {
                this.groupManager.start(Helpers.wrapThis(this));
            }
        }

        return this.groupManager;
    }

    public GHistoryManager getHistoryManager()
    {
        if (this.ready == false) {
            return null;
        }

        // The history manager is only built on the main thread; other threads get null until it
        // exists.
        if (this.historyManager == null) {
            //  Cannot initiate a ticket history manager off the main thread
            if (! this.handler.isMainThread()) {
                return null;
            }

            this.historyManager = new TicketHistoryManager();
            if (this.started == true) {
                this.historyManager.start(Helpers.wrapThis(this));
            }
        }

        return this.historyManager;
    }

    public GUserManager getUserManager()
    {
        if (this.ready == false) {
            return null;
        }

        if (this.userManager == null) {
            this.userManager = new UserManager();
            if (this.started == true) {
                // The user manager starts with the current account from config.
                this.userManager.start(Helpers.wrapThis(this), this.config.getCurrentAccount());
            }
        }

        return this.userManager;
    }


    public void showDebugView() {
      DebugBase.showDebugView(Helpers.wrapThis(this));
    }

    public void startStopLocation() {
        boolean sharing = isSharing();
        getLocationManagerPrivate().startStopLocation(sharing);
    }


    /**
     * Local Private Interface Methods
     */


    public void handleRemoteNotification(String message, String account)
    {
        //  Short-circuit if we aren't initialized.
        if (this.started == false)
            return;

        //  Log the notification.
        Debug.log(
                2,
                "[Briroto.handleRemoteNotification] PUSH notification was received");
        // The raw push message is dumped to the debug log.
        Debug.dumpPackets(message);

        //  Update tickets/groups/etc via notification center.
        getNotificationCenter().handle(message, account);
    }

    public boolean hasValidDeviceToken(String pushType)
    {
        String token = this.config.getRegistrationToken(pushType);
        return !Helpers.isEmpty(token);
    }

    public void registerDeviceToken(String pushType, String token)
    {
        //  Short-circuit if we aren't initialized or conditions not met.
        if ((this.started == false) || Helpers.isEmpty(pushType) || Helpers.isEmpty(token))
            return;

        Debug.log(2, "[Briroto.registerDeviceToken]");

        //  Make sure the services manager knows about the push status.
        this.serviceWrapper.updatePushAvailability();

        //  Compare with pushType and token already saved.  Test if they match already.  If so we have
        //   nothing to do.
        if (Helpers.safeEquals(this.config.getRegistrationToken(pushType), token) == true) {
            return;
        }

        //  Make the endpoint request.
        DeviceRegistrationEndpoint endpoint =
                new DeviceRegistrationEndpoint(Helpers.wrapThis(this), pushType, token);
        this.serverPost.invokeEndpoint(endpoint, true);
    }

    public void unregisterDeviceToken(String pushType)
    {
        //  Short-circuit if we aren't initialized or conditions not met.
        if ((this.started == false) || Helpers.isEmpty(pushType)) {
            return;
        }

        Debug.log(2, "[Briroto.unregisterDeviceToken]");

        //  Make sure the services manager knows about the push status.
        this.serviceWrapper.updatePushAvailability();

        //  Make the endpoint request.
        DeviceRegistrationEndpoint endpoint =
                new DeviceRegistrationEndpoint(Helpers.wrapThis(this), pushType, null);
        this.serverPost.invokeEndpoint(endpoint, true);
    }

    /**
     * Views the given user ticket.
     *
     * @param userTicket ticket to view
     * @return the local ticket, or null if not started
     */
    public GTicket viewTicket(GUserTicket userTicket)
    {
        //  Short-circuit if we aren't initialized.
        if (this.started == false)
            return null;

        //  Pass external library object to manager so it can create a local
        //  ticket object, set to stream this ticket, and return the local
        //  object to the caller.
        GUserManagerPrivate userManager = getUserManagerPrivate();
        return userManager.viewTicket(userTicket);
    }

}
