/*
 * Tracks ETAs for the tickets in a Briroto instance's history, and follows device activity to pick
 * a travel mode. Ticket and config events come in through eventsOccurred and are filtered by bit
 * masks. Each ticket is then checked against shouldNavigate and given a GSession, or taken off
 * one, in the routes map. A session is shared by tickets whose destinations are near each other.
 * Activity reports map to a travel mode, which is saved in a settings store and pushed to tickets
 * and sessions. start must run before the other methods do anything, and stop undoes its
 * registrations and clears the shared state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GActivityListener;
import com.briroto.android.hal.GActivityProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Also registers itself with Briroto as the event listener and with the activity provider as the
 * activity listener.
 */
class DirectionsManager implements GDirectionsManagerPrivate, GEventListener, GActivityListener {
    private GBrirotoPrivate briroto;
    private GHistoryManager history;
    /**
     * Persisted settings, which hold the global travel mode under "travel_mode"; they are loaded
     * in start and dropped in stop.
     */
    private GPrimitive settings;
    private SettingsStore store = new SettingsStore();
    private boolean etaEnabled = false;
    private int etaQueryMode = 0;
    /**
     * Global travel mode, given to every ticket; it is 0 until it is loaded or set.
     */
    private int travelMode = 0;
    private boolean activityRecognitionEnabled = false;
    private boolean activityUpdatesRegistered = false;
    /**
     * Last activity code reported by the provider; 0 after unregistering.
     */
    private int deviceActivity = 0;
    /**
     * Maps each navigating ticket to its session, and several tickets can map to the same session.
     * It is null until startRouting runs and again after removeAllRoutes.
     */
    private GHashtable<GTicketPrivate,GSession> routes;
    private boolean listenerRegistered = false;
    private boolean paused = false;
    private GActivityProvider activityProvider;
    private GRoutingConfigProvider routingConfigProvider;

    public DirectionsManager() {}

    /**
     * Walks history in order and stops at the first inactive ticket, so only the leading run of
     * active tickets gets the mode.
     */
    private void updateAllTravelModes() {
        TravelModeImpl travelMode = new TravelModeImpl(this.travelMode, null);
        GArray<GTicket> tickets = history.getTickets();
        int numTickets = tickets.length();
        for (int i = 0; i < numTickets; ++i) {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
            if (!ticket.isActive()) {
                break;
            }
            ticket.updateTravelMode(travelMode);
        }
    }

    private boolean isNear(GLatLng location1, GLatLng location2)
    {
        // Casting to int drops the fraction, so a distance of 149.9 becomes 149 and counts as
        // near.
        int distance = (int)Location.distance(location1.getLatitude(), location1.getLongitude(),
                                               location2.getLatitude(), location2.getLongitude());
        return (distance < 150);
    }

    private void detachRoute(GTicketPrivate ticket, GSession route)
    {
        // The ticket is dropped from both the session and the map, so a later getRoute returns
        // null and refreshNavigation attaches it again.
        route.removeTicket(ticket);
        routes.remove(ticket);
        if (!route.isRunning()) {
            route.stop();
        }
    }

    /**
     * Each ticket's ETA is zeroed only while the Briroto instance is started. Every route is then
     * stopped without condition. Afterwards routes is null, so callers must check for null or call
     * startRouting first.
     */
    private void removeAllRoutes() {
        Enumeration<GTicketPrivate> elements = routes.keys();
        while(elements.hasMoreElements()) {
            GTicketPrivate ticket = elements.nextElement();
            if (briroto.isStarted()) {
                ticket.updateEta(0, 0L, 0L, 0, null);
            }
            GSession route = routes.get(ticket);
            route.removeTicket(ticket);
            route.stop();
        }
        routes.clear();
        routes = null;
    }

    /**
     * Creates the map lazily and adds the event listener at most once, using the same flag as
     * enableActivityRecognition.
     */
    private void startRouting() {
        if (routes == null) {
            routes = new GHashtable<GTicketPrivate, GSession>();
        }
        if (!listenerRegistered) {
            briroto.addListener(eventListener());
            listenerRegistered = true;
        }
        refreshAllTickets();
    }

    /**
     * Linear scan that returns the first session whose destination is near this ticket's
     * destination. For example, two tickets whose destinations are 100 apart share one session.
     */
    private GSession findNearbyRoute(GTicketPrivate ticket) {
        Enumeration<GTicketPrivate> tickets = routes.keys();
        while (tickets.hasMoreElements()) {
            GTicketPrivate curTicket = tickets.nextElement();
            GSession route = routes.get(curTicket);
            if (isNear(ticket.getDestination(), route.getDestination())) {
                return route;
            }
        }
        return null;
    }

    private void attachRoute(GTicketPrivate ticket) {
        GSession route = findNearbyRoute(ticket);
        if (route == null) {
            // A new session is started against briroto before any ticket is added to it.
            route = new TicketEtaTracker(ticket);
            route.start(briroto);
        }
        route.addTicket(ticket);
        // A reused session is put into the map again under the new ticket, so the map's values can
        // repeat.
        routes.put(ticket, route);
    }

    private boolean initActivityProvider() {
        if (activityProvider == null) {
            activityProvider = HalFactory.createActivityProvider(briroto.getContextHolder().getContext());
        }
        // An unsupported provider is dropped, so canUseActivityRecognition sees null and activity
        // updates stay off.
        boolean success = activityProvider.isSupported();
        if (!success) {
            activityProvider = null;
        }
        return success;
    }

    private void refreshAllRoutes() {
        // A session shared by several tickets is refreshed once for each ticket that maps to it.
        if ((!paused) && (etaEnabled) && (routes != null)) {
            Enumeration<GTicketPrivate> elements = routes.keys();
            while (elements.hasMoreElements()) {
                GTicketPrivate ticket = elements.nextElement();
                GSession route = routes.get(ticket);
                route.refresh();
            }
        }
    }

    /**
     * Like updateAllTravelModes, this stops at the first inactive ticket in history.
     */
    private void refreshAllTickets() {
        GArray<GTicket> tickets = history.getTickets();
        int numTickets = tickets.length();
        for (int i = 0; i < numTickets; ++i) {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
            if (!ticket.isActive()) {
                break;
            }
            refreshNavigation(ticket);
        }
    }

    /**
     * Codes 1, 2 and 3 pass through unchanged. Codes 0, 4 and 5, and any other code, return the
     * current mode, so applyTravelMode then sees no change.
     */
    private int mapActivityToTravelMode(int activity) {
        switch (activity) {
        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;

        case 5:
            return travelMode;

        case 4:
            return travelMode;

        case 0:
        default:
            return travelMode;
        }
    }

    private void updateDeviceActivity(int activity) {
        // Acts only on a real change and only while started, so repeated reports of the same
        // activity do nothing.
        if ((activity != deviceActivity) && (briroto != null)) {
            deviceActivity = activity;
            briroto.getLocationManagerPrivate().updateProfile(false);
            // Code 4 is the one activityName calls "still", and the post timer is left alone for
            // it.
            if (4 != activity) {
                briroto.getServerPost().resetPostTimer();
            }
        }
    }

    private void applyTravelMode(int travelMode) {
        if ((travelMode != this.travelMode) && (briroto != null)) {
            this.travelMode = travelMode;
            // The new mode is saved before it is pushed to tickets and sessions, so start restores
            // it after a restart.
            settings.put(Helpers.staticString("travel_mode"), this.travelMode);
            save();
            updateAllTravelModes();
            refreshAllRoutes();
        }
    }

    /**
     * In query mode 0, tickets are always eligible. In other modes, a ticket is eligible only if
     * the app is active or someone is watching the ticket. It must also be active, visible, have a
     * destination and belong to a Briroto instance.
     */
    private boolean shouldNavigate(GTicketPrivate tkt) {
        return (((0 == etaQueryMode) || (briroto.isActive()) || (tkt.isSomeoneWatching())) &&
                (tkt.isActive())      &&
                (tkt.isVisible())     &&
                (tkt.getDestination() != null) &&
                (tkt.getBriroto() != null));
    }

    private boolean canUseActivityRecognition() {
        if (!activityRecognitionEnabled)
            return false;
        if (activityProvider == null)
            return false;
        // Updates run only while Briroto is started and sharing, on top of the feature flag and a
        // supported provider.
        if ((briroto == null) || (!briroto.isStarted()) || (!briroto.isSharing()))
            return false;
        return true;
    }

    private void registerActivityUpdates() {
        if (!activityUpdatesRegistered && (activityProvider != null)) {
            // The flag guards against registering the same listener twice.
            activityProvider.registerUpdates(activityListener(), 30000L);
            activityUpdatesRegistered = true;
        }
    }

    private void unregisterActivityUpdates() {
        if (activityUpdatesRegistered && (activityProvider != null)) {
            activityProvider.removeUpdates(activityListener());
            // deviceActivity and travelMode go back to 0, but the saved travel_mode setting and
            // the tickets' modes are left as they are.
            deviceActivity = 0;
            travelMode = 0;
            activityUpdatesRegistered = false;
        }
    }

    private void syncActivityUpdates() {
        if (canUseActivityRecognition()) {
            registerActivityUpdates();
        } else {
            unregisterActivityUpdates();
        }
    }

    /**
     * Add and remove calls go through the same helper call.
     */
    private GActivityListener activityListener() {
        return Helpers.wrapThis(this);
    }

    private GEventListener eventListener() {
        return Helpers.wrapThis(this);
    }

    /**
     * Used only to build the log line in activityRecognized.
     */
    private static String activityName(int activity) {
        switch (activity) {
        case 1:
            return Helpers.staticString("in_vehicle");

        case 2:
            return Helpers.staticString("on_bicycle");

        case 3:
            return Helpers.staticString("on_foot");

        case 4:
            return Helpers.staticString("still");

        case 5:
            return Helpers.staticString("tilting");

        default:
            return Helpers.staticString("unknown");
        }
    }

    private void refreshTicketObject(Object obj) {
        GTicketPrivate ticket = (GTicketPrivate)obj;
        this.refreshNavigation(ticket);
    }

    private void save()
    {
        store.save(settings);
    }

    private GPrimitive load()
    {
        GPrimitive p = store.load();
        // With nothing stored, an empty primitive is used so that start can query it for keys.
        if(p==null) {
            p = new Primitive(2);
        }
        return p;
    }

    private GSession getRoute(GTicketPrivate ticket)
    {
        // routes must be non-null here.
        return routes.get(ticket);
    }

    /**
     * Handles events that affect activity recognition.
     *
     * @param briroto    Briroto instance that triggered the event.
     * @param eventType  Specific events that occurred (add, change, etc)
     * @param data0      Type varies by event
     * @param data1      Type varies by event
     */
    public void handleConfigEvent(GBriroto briroto, int eventType, int data0, Object data1)
    {
        // Bits 0x2000 and 0x4000 both lead to a resync of activity updates. If both are set, it
        // runs twice, and the second run finds nothing to change.
        if (65538 == eventType) {
            if ((data0 & 0x2000) != 0) {
                syncActivityUpdates();
            }
            if ((data0 & 0x4000) != 0) {
                syncActivityUpdates();
            }
        }
    }

    public void handleTicketEvent(GBriroto briroto, int eventType, int data0, Object data1)
    {
        // For type 1, the else-if chain acts only on the first matching bit, in the order 0x20,
        // 0x8000, 0x10000.
        if (1 == eventType) {
            if ((data0 & 0x20) != 0) {
                syncActivityUpdates();

                // simulate adding all events that were not added before we registered
                history.simulateAddedEvents(eventListener());
            } else if ((data0 & 0x8000) != 0) {
                GTicket ticket = (GTicket)data1;
                int gState = ticket.getState();
                // A ticket gets a listener only when its state has bit 0x02 or 0x10 set.
                if ((gState & 0x12) != 0) {
                    refreshTicketObject(data1);
                    ticket.addListener(eventListener());
                }
            } else if ((data0 & 0x10000) != 0) {
                refreshTicketObject(data1);
                ((GTicket)data1).removeListener(eventListener());
            }
        } else if (4 == eventType) {
            if ((data0 & 0x40) != 0) {
                refreshTicketObject(data1);
            }
            if ((data0 & 8) != 0) {
                refreshTicketObject(data1);
            }
            if ((data0 & 0x1000000) != 0) {
                refreshTicketObject(data1);
            }
            // Bit 0x4000 matters only in query mode 1, where eligibility depends on watchers and
            // app activity.
            if (((data0 & 0x4000) != 0) && (1 == etaQueryMode)) {
                refreshTicketObject(data1);
            }
            if ((data0 & 2) != 0) {
                refreshTicketObject(data1);
                ((GTicket)data1).removeListener(eventListener());
            }
            // Bit 1 pushes the current global travel mode onto the ticket without touching its
            // session.
            if ((data0 & 1) != 0) {
                GTicketPrivate ticket = (GTicketPrivate)data1;
                ticket.updateTravelMode(new TravelModeImpl(travelMode, null));
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // GDirectionsManager Interface
    ///////////////////////////////////////////////////////////

    @Override
    public int getDeviceActivity()
    {
        return deviceActivity;
    }

    @Override
    public int getEtaQueryMode()
    {
        return etaQueryMode;
    }

    @Override
    public GRoutingConfigProvider getRoutingConfigProvider()
    {
        return routingConfigProvider;
    }

    @Override
    public int getTravelMode()
    {
        return travelMode;
    }

    @Override
    public boolean isActivityRecognitionEnabled()
    {
        return activityRecognitionEnabled;

    }

    @Override
    public boolean isDeviceStationary()
    {
        // Stationary means recognition is on and the last reported code is 4; a code left over
        // after disabling counts for nothing.
        return (activityRecognitionEnabled && (4 == deviceActivity));
    }

    @Override
    public boolean isPaused()
    {
        return paused;
    }

    @Override
    public void setTravelMode(int travelMode)
    {
        // Only 0, 1, 2, 3 and 5 are accepted. For example, 4 returns silently and leaves the mode
        // unchanged.
        if ((0 != travelMode) &&
            (1 != travelMode) &&
            (2 != travelMode) &&
            (3 != travelMode) &&
            (5 != travelMode)) {
            return;
        }

        applyTravelMode(travelMode);
    }

    @Override
    public GDirections queryDirections(GLatLng from, GLatLng to, int travelMode, GPrimitive source)
    {
        // Returns null before start, or when either endpoint is missing.
        if ((briroto == null) || (from == null) || (to == null)) {
            return null;
        }

        GDirectionsPrivate route = new DirectionsRoute(briroto.getTime(),
                                                       from, to, travelMode);

        if (source == null) {
            // With no explicit source, the provider from the Briroto config is used.
            source = briroto.getConfig().getDirectionsProvider();
        }

        GPrimitive params = CoreFactory.createPrimitive(2);

        int sourceId = (int)source.getLong(Helpers.staticString("src"));
        // Source id 4 needs an access token and a base URL in params. Without a token, null is
        // returned before any fetch starts.
        if (4 == sourceId) {
            String accessToken = briroto.getAccessToken();
            if (Helpers.isEmpty(accessToken)) {
                return null;
            }
            params.put(CoreFactory.createString("base_url"), briroto.getBaseUrl());
            params.put(CoreFactory.createString("access_token"), accessToken);
        }

        // The route object is returned at once, and the enqueued job fills it in later.
        route.fetchingStarted(briroto);
        JobSourceRouter.enqueueSourceJob(briroto.getJobQueue(), source, params, route);
        return route;
    }

    @Override
    public void refreshNavigation(GTicketPrivate tkt)
    {
        // Does nothing while ETA is off.
        if (!etaEnabled) return;

        if (shouldNavigate(tkt)) {
            GSession route = getRoute(tkt);
            if (route != null) {
                // A session is kept while the destination stays near the session's destination.
                // Once the destination moves away, the ticket leaves it and joins a nearby session
                // or a new one.
                if (!isNear(tkt.getDestination(), route.getDestination())) {
                    detachRoute(tkt, route);
                    attachRoute(tkt);
                }
            } else {
                attachRoute(tkt);
            }
        } else {
            GSession route = getRoute(tkt);
            if (route != null) {
                detachRoute(tkt, route);

                // clear any existing route and ETA info
                if ((1 == etaQueryMode) && (tkt.isActive())) {
                    tkt.setRoute(null);
                    tkt.setEta(0L, 0L);
                }
            }
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // In query mode 1, eligibility depends on briroto.isActive(), so every ticket is checked
        // again.
        if (1 == etaQueryMode) {
            refreshAllTickets();
        }
        if (active) {
            refreshAllRoutes();
        }
    }

    @Override
    public void setEtaEnabled(boolean enabled)
    {
        if (enabled == etaEnabled) {
            return;
        }
        // Before start, only the flag changes and no sessions are created or removed.
        if (briroto != null) {
            if (enabled) {
                startRouting();
            } else {
                removeAllRoutes();
            }
        }
        etaEnabled = enabled;
    }

    @Override
    public void enableActivityRecognition(boolean enabled)
    {
        if ((enabled != activityRecognitionEnabled) && (briroto != null)) {
            // If the provider is unsupported, the method returns with the flag still false.
            if (enabled && !initActivityProvider()) {
                return;
            }
            // Config events reach handleConfigEvent only through this listener, so it must be
            // added before updates are synced.
            if (enabled && !listenerRegistered) {
                briroto.addListener(eventListener());
                listenerRegistered = true;
            }
            activityRecognitionEnabled = enabled;
            syncActivityUpdates();
        }
    }

    @Override
    public void setEtaQueryMode(int queryMode)
    {
        // The mode is not checked. Every ticket is checked again because shouldNavigate depends on
        // it.
        etaQueryMode = queryMode;
        refreshAllTickets();
    }

    @Override
    public void setPaused(boolean paused)
    {
        if (paused == this.paused) {
            return;
        }

        // The flag is set first because refreshAllRoutes skips everything while paused.
        this.paused = paused;
        if (!paused) {
            if (etaEnabled) {
                // routes is assumed non-null whenever etaEnabled is true.
                Enumeration<GTicketPrivate> elements = routes.keys();
                while (elements.hasMoreElements()) {
                    GTicketPrivate ticket = elements.nextElement();
                    GSession route = routes.get(ticket);
                    route.setPaused(false);
                }
            }
            refreshAllRoutes();
        } else {
            if (etaEnabled) {
                Enumeration<GTicketPrivate> elements = routes.keys();
                while (elements.hasMoreElements()) {
                    GTicketPrivate ticket = elements.nextElement();
                    GSession route = routes.get(ticket);
                    route.setPaused(true);
                }
            }
        }
    }

    @Override
    public void setRoutingConfigProvider(GRoutingConfigProvider provider)
    {
        // Ignored before start.
        if (briroto == null) {
            return;
        }
        this.routingConfigProvider = provider;
    }

    @Override
    public void setTravelModeForTicket(GTicket ticket, int travelMode)
    {
        if ((briroto == null) || (ticket == null)) {
            return;
        }

        GTravelMode ticketTravelMode = ticket.getTravelMode();
        // Returns early when the ticket already has this mode.
        if ((ticketTravelMode != null) && (ticketTravelMode.getMode() == travelMode)) {
            return;
        }

        TravelModeImpl newTravelMode = new TravelModeImpl(travelMode, null);
        ((GTicketPrivate)ticket).updateTravelMode(newTravelMode);

        if (null == routes) {
            return;
        }

        // Tickets without a session only get the new mode. Sessions are refreshed only when not
        // paused and ETA is on.
        GSession route  = routes.get(ticket);
        if (route != null) {
            route.updateTravelMode(newTravelMode);
            if ((!paused) && (etaEnabled)) {
                route.refresh();
            }
        }
    }


    ///////////////////////////////////////////////////////////
    // GDirectionsManagerPrivate Interface
    ///////////////////////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
        this.history = briroto.getHistoryManager();
        // Cleared so that the setEtaEnabled(true) below is not skipped as a no-op.
        this.etaEnabled = false;

        store.openStorage(this.briroto.getContextHolder(), this.briroto.getPrefix(), null, Helpers.staticString("directions_mgr"));

        settings = load();
        if (settings.hasKey(Helpers.staticString("travel_mode"))) {
            // The saved mode replaces the default 0 only when the key is present.
            travelMode = (int)settings.getLong(Helpers.staticString("travel_mode"));
        }

        // ETA mode 2 turns ETA tracking on at start.
        if (2 == this.briroto.getEtaMode()) {
            setEtaEnabled(true);
        }
    }

    @Override
    public void stop()
    {
        // Activity updates are removed before the provider is released. ETA is disabled while
        // briroto is still set, so removeAllRoutes runs.
        unregisterActivityUpdates();
        activityProvider = null;
        setEtaEnabled(false);
        if (listenerRegistered) {
            // listenerRegistered is reset here so a later start adds the listener again.
            briroto.removeListener(eventListener());
            listenerRegistered = false;
        }
        // These are cleared last because the calls above still use briroto. Afterwards, methods
        // guarded by a briroto null check return early.
        settings = null;
        store.stop();
        history  = null;
        briroto  = null;
    }

    /**
     * @param briroto The object that fired the event
     * @param type EventType code describing top level event
     * @param code EventCode code describing specific event
     * @param info Custom info, specific to the EventCode
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object info)
    {
        // Ticket events are handled only while ETA is on, and config events only while recognition
        // is on.
        if (etaEnabled) {
            handleTicketEvent(briroto, type, code, info);
        }
        if (activityRecognitionEnabled) {
            handleConfigEvent(briroto, type, code, info);
        }
    }

    /**
     * @param activity Type of activity to report
     * @param confidence Confidence level for the activity
     */
    @Override
    public void activityRecognized(int activity, int confidence) {
        Debug.log(3, "[DirectionsManager.activityRecognized] Activity: " + activityName(activity));
        // tilting is ignored
        if (5 != activity) {
            updateDeviceActivity(activity);
            // Example: activity 1 sets travel mode 1. Activity 4 only records the still state,
            // because the mapping returns the current mode.
            applyTravelMode(mapActivityToTravelMode(activity));
        }
    }
}
