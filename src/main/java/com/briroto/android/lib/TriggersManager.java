/*
 * Keeps a registry of triggers, starts each one according to its type, and fires and removes it
 * once its condition is met. Local triggers are handed to per-type helpers: a proximity monitor
 * for regions, a timer scheduler, an ETA ticket watcher, and arrival or departure trackers. The
 * callbacks from those helpers come back into this manager to fire and remove the trigger. Remote
 * triggers are created, fetched and deleted through server requests, and small listener classes
 * route the results back here. start must run first, and until ticket history is synced new
 * triggers wait in a pending list that flushPending later replays. Additions, removals and server
 * results emit category-15 events through the shared event sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GArrivalTrigger;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/// Keeps local and remote triggers and fires them when their conditions are met
class TriggersManager implements GTriggersManagerPrivate, GProximityListener {

    /**
     * Set by start and cleared by stop; isStarted tests it for null, so public add and remove
     * calls are ignored outside that window.
     */
    private GBrirotoPrivate briroto;

    /**
     * Every added trigger in insertion order; save writes exactly this list and stop empties it.
     */
    private GVector<GTrigger> activeTriggers = new GVector<GTrigger>();
    /**
     * Created in start only when history is not yet synced, and set to null by flushPending or
     * stop, so it is non-null only while waiting for sync.
     */
    private GVector<GTrigger> pendingTriggers;

    /**
     * Lookup by trigger id used by every callback path (timers, ETA watcher, region events); kept
     * in step with activeTriggers and re-keyed when a server reply changes an id.
     */
    private GHashtable<String, GTrigger> triggersById = new GHashtable<String, GTrigger>();

    /**
     * Arrival provider per trigger, filled in activateTrigger and emptied in stopTrigger so the
     * provider can be stopped; recreated in start and nulled in stop.
     */
    private GHashtable<GTrigger, TicketArrivalProvider> arrivalTrackers = new GHashtable<GTrigger, TicketArrivalProvider>();
    /**
     * Departure place trackers, kept the same way as the arrival providers.
     */
    private GHashtable<GTrigger, PlaceTracker> departureTrackers = new GHashtable<GTrigger, PlaceTracker>();

    /**
     * Persists local triggers in the triggers_v2 storage opened in start.
     */
    private SettingsStore triggerStore = new SettingsStore();

    private ProximityMonitor proximityMonitor;
    private TimerScheduler timerScheduler;
    private EtaTicketWatcher etaWatcher;

    private CommonSink eventSink = new CommonSink(Helpers.staticString("TriggersManager"));

    /**
     * Decides between adding a trigger at once and queueing it in pendingTriggers; flipped to true
     * only in flushPending or taken from the history manager in start.
     */
    private boolean historySynced = false;

    public TriggersManager() {
    }

    /// Add trigger to local list and optionally configure trigger
    private void addTrigger(GTrigger trigger, boolean activate)
    {
        // The trigger must be in both collections before activation, because activation can fire
        // at once (an ETA already past its threshold, a timer already due) and the fire path looks
        // the trigger up by id to remove it.
        activeTriggers.addElement(trigger);
        triggersById.put(trigger.getId(), trigger);

        if (activate) {
            activateTrigger(trigger);
        }

        // Sent after activation, so if activation already fired and removed the trigger, its
        // removal event goes out before this one.
        eventsOccurred(briroto, 15, 1, trigger);
    }

    private void fireChronoAndRemove(GTrigger trigger)
    {
        // Removal happens even when fireTrigger skipped the trigger because its time constraint
        // failed, so such a trigger is dropped rather than retried.
        fireTrigger(trigger);
        removeLocalTrigger(trigger);
    }

    private void fireEtaAndRemove(GEtaTrigger trigger)
    {
        fireTrigger(trigger);
        removeLocalTrigger(trigger);
    }

    private void fireGeoIfTransition(GTrigger trigger, int flags)
    {
        GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
        if (null == geoTrigger) {
            return;
        }

        // The trigger fires when the event flag shares a bit with its transition: with transition
        // 2, a leave flag of 2 gives 2 & 2 = 2 and fires, while an enter flag of 1 gives 0 and it
        // keeps waiting. A transition of 3 fires on either flag.
        int transition = geoTrigger.getTransition();
        if (0 != (flags & transition)) {
            fireTrigger(trigger);
            removeLocalTrigger(trigger);
        }
    }

    /// Called when creating a remote trigger on the server fails
    private void handleRemoteRemoved(String id, GTrigger trigger)
    {
        // Passing true means the trigger is treated as already gone on the server, so stopTrigger
        // sends no delete request for it.
        removeTrigger(trigger, true);
        eventsOccurred(briroto, 15, 64, trigger);
    }

    /// Called when the server confirms a created remote trigger
    private void updateTriggerFromRemote(GPrimitive trigger_data, GTrigger trigger)
    {
        // decode may replace the id with the one from the server reply, so the old id is read
        // first and the map entry is moved to the current id.
        String old_id = trigger.getId();

        trigger.decode(trigger_data);

        triggersById.remove(old_id);
        triggersById.put(trigger.getId(), trigger);

        eventsOccurred(briroto, 15, 32, trigger);
    }

    /// Called when deleting a remote trigger on the server fails; the trigger is kept
    private void addRemoteTrigger(String id, GTrigger trigger)
    {
        // Re-added without activation, so no second create request is sent; removeTrigger had
        // already dropped it locally before the delete reply came back.
        addTrigger(trigger, false);

        eventsOccurred(briroto, 15, 256, trigger);
    }

    private void addRemoteTriggers(GPrimitive trigger_list)
    {
        // Each entry must carry event.rule.type; entries missing event or rule, or with any other
        // type, are skipped. Matching entries are decoded and added without activation, since they
        // already exist on the server.
        GArray<GPrimitive> triggers = trigger_list.getArray();
        if (null != triggers) {
            int count = triggers.length();
            for (int i = 0; i < count; ++i) {
                GPrimitive trigger_data = triggers.at(i);

                GPrimitive event = trigger_data.get(Helpers.staticString("event"));
                GPrimitive rule;
                if (null != event)
                {
                    rule = event.get(Helpers.staticString("rule"));
                }
                else
                {
                    rule = null;
                }
                if (null != rule)
                {
                    String type = rule.getString(Helpers.staticString("type"));

                    if (Helpers.safeEquals(type, BrirotoConstants.TRIGGER_REMOTE_GEO_CIRCLE_KEY())) {
                        InviteGeoTrigger trigger = new InviteGeoTrigger();
                        trigger.decode(trigger_data);
                        addTrigger(trigger, false);
                    } else if (Helpers.safeEquals(type, BrirotoConstants.TRIGGER_REMOTE_ETA_KEY())) {
                        RemoteTriggerImpl trigger = new RemoteTriggerImpl();
                        trigger.decode(trigger_data);
                        addTrigger(trigger, false);
                    }
                }
            }
        }

        // Sent once after the whole list is processed, even when the array was null, with no
        // cookie.
        eventsOccurred(briroto, 15, 8, null);
    }

    private void activateTrigger(GTrigger trigger)
    {
        // The casts show that type 1 is a geo trigger, 2 chrono, 3 ETA, 4 arrival, 5 departure, 6
        // remote geo and 7 generic remote. Any other type is added but never activated.
        int type = trigger.getType();
        switch (type) {
            case 1:
                GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
                // Region events are later looked up by region id in triggersById, so the region id
                // must equal the trigger id for regionEntered or regionLeft to find this trigger.
                proximityMonitor.startMonitoring(geoTrigger.getRegion());
                break;
            case 5:
            {
                GDepartureTrigger departure = (GDepartureTrigger) trigger;
                GPrimitive trigger_config = departure.getConfig();
                String rule_id = trigger_config.getString(Helpers.staticString("id"));
                GeoFenceManager tracker = null;
                // Only the platform_departure rule gets a tracker; for any other rule id nothing
                // starts, and the trigger stays listed without ever firing.
                if (Helpers.staticString("platform_departure").equals(rule_id))
                {
                    tracker = new GeoFenceManager();
                }
                if (null != tracker)
                {
                    DepartureCallback listener = new DepartureCallback(Helpers.<TriggersManager>wrapThis(this), departure);
                    tracker.setCallback(listener);
                    tracker.start(briroto);
                    tracker.decode(trigger_config);
                    // The tracker is stored before the place is added, so a departure reported
                    // during addPlace already finds the tracker when removal reaches stopTrigger.
                    departureTrackers.put(departure, tracker);
                    tracker.addPlace(departure.getLocation());
                }

                break;
            }
            case 4:
            {
                GArrivalTrigger arrival = (GArrivalTrigger) trigger;
                GPrimitive trigger_config = arrival.getConfig();
                String rule_id = trigger_config.getString(Helpers.staticString("id"));
                TicketArrivalProvider tracker = null;
                // Three rule ids select an arrival provider; any other id leaves the trigger
                // without a provider, so it never fires.
                if (Helpers.staticString("platform_prox").equals(rule_id))
                {
                    tracker = new PlatformArrivalProvider();
                }
                else if (Helpers.staticString("auto_prox").equals(rule_id))
                {
                    tracker = new AutoProxMonitor();
                }
                else if (Helpers.staticString("hybrid_prox").equals(rule_id))
                {
                    tracker = new HybridArrivalProvider();
                }

                if (null != tracker)
                {
                    ArrivalTicketHandler listener = new ArrivalTicketHandler(Helpers.<TriggersManager>wrapThis(this), arrival);
                    tracker.setListener(listener);
                    tracker.start(briroto);
                    tracker.applyConfig(trigger_config);
                    // As with departures, the provider is stored before the ticket is handed over,
                    // so an arrival reported during ticketAdded can find and stop it.
                    arrivalTrackers.put(arrival, tracker);
                    tracker.ticketAdded(arrival.getMonitoredTicket());
                }

                break;
            }
            case 3:
            {
                GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
                GTicket ticket = etaTrigger.getEtaTicket();
                // Watching starts first so that later ETA changes reach onEtaTicketChanged; the
                // immediate check may fire and remove the trigger within this same call.
                etaWatcher.watchTicket(ticket, trigger.getId());
                checkEtaThreshold(etaTrigger);
                break;
            }
            case 2:
            {
                GChronoTrigger chronoTrigger = (GChronoTrigger) trigger;
                // A time already reached fires at once inside schedule, without posting a timer.
                timerScheduler.schedule(chronoTrigger.getTime(), trigger.getId());
                break;
            }
            case 6:
            {
                // Creates the trigger on the server; the listener passes success to
                // updateTriggerFromRemote, and on failure handleRemoteRemoved removes it locally
                // without a delete request.
                GPrimitive params = CoreFactory.createPrimitive(2);
                GGeoTrigger remoteGeoTrigger = (GGeoTrigger) trigger;
                remoteGeoTrigger.encode(params, 0);
                briroto.getServerPost().invokeEndpoint(new CreateTriggerRequest(new TriggerUpdateListener(Helpers.<TriggersManager>wrapThis(this), remoteGeoTrigger), params), true);
                break;
            }
            case 7:
            {
                // Same request flow as the remote geo case, for a generic remote trigger.
                GPrimitive params = CoreFactory.createPrimitive(2);
                GRemoteTrigger remoteTrigger = (GRemoteTrigger) trigger;
                remoteTrigger.encode(params, 0);
                briroto.getServerPost().invokeEndpoint(new CreateTriggerRequest(new TriggerUpdateListener(Helpers.<TriggersManager>wrapThis(this), remoteTrigger), params), true);
                break;
            }
        }
    }

    private void removeTrigger(GTrigger trigger, boolean server_removed)
    {
        // Stopping comes first, while the trigger is still registered; the removal event is sent
        // only after both collections have dropped it.
        stopTrigger(trigger, server_removed);
        activeTriggers.removeElement(trigger);
        triggersById.remove(trigger.getId());

        eventsOccurred(briroto, 15, 2, trigger);
    }

    private void rescheduleEtaCheck(GEtaTrigger trigger)
    {
        // Any earlier timer for this id is cancelled, so only one recheck is pending at a time.
        timerScheduler.cancelTimer(trigger.getId());
        // Adds a margin of 1000 to the difference. Example: eta 600000 and threshold 300000 give
        // 300000, then 301000, scheduled at getTime() + 301000; when that timer fires,
        // onTimerFired runs checkEtaThreshold again.
        long delta = trigger.getEtaTicket().getEta() - trigger.getThreshold();
        delta += 1000;
        long schedule_time = briroto.getTime() + delta;
        timerScheduler.schedule(schedule_time, trigger.getId());
    }

    private void load()
    {
        // With no stored data nothing is loaded.
        GPrimitive root = triggerStore.load();
        if (null == root)
        {
            return;
        }
        GPrimitive triggerList = root.get(Helpers.staticString("triggers"));
        boolean validTicket;
        if (null != triggerList)
        {
            int triggerCount = triggerList.size();
            for (int idx = 0; idx < triggerCount; ++idx)
            {
                GPrimitive triggerData = triggerList.get(idx);
                // Only types 1 to 4 are rebuilt from storage; stored entries of any other type,
                // including departure and remote triggers, are skipped.
                int type = (int) triggerData.getLong(Helpers.staticString("type"));
                GTrigger trigger = null;

                // local triggers (non-remote)
                switch (type)
                {
                    case 4:
                        trigger = new ArrivalTrigger();
                        break;
                    case 1:
                        trigger = new GeofenceTrigger();
                        break;
                    case 2:
                        trigger = new TimedChronoTrigger();
                        break;
                    case 3:
                        trigger = new EtaTrigger();
                        break;
                }

                if (null != trigger)
                {
                    trigger.decode(triggerData);
                    String triggerId = trigger.getId();
                    // An entry whose decoded id is empty is skipped, since the id is the key for
                    // every callback lookup.
                    if (Helpers.isEmpty(triggerId))
                    {
                        continue;
                    }
                    // ETA and arrival triggers are restored only if their ticket is still in
                    // history and its state is not 64. Otherwise they are dropped, and because
                    // save writes only activeTriggers, they leave the store at the next save.
                    validTicket = true;
                    switch (type)
                    {
                        case 3:
                        {
                            GEtaTriggerPrivate eta = (GEtaTriggerPrivate) trigger;
                            GTicket ticket = briroto.getHistoryManager().findTicketByTicketId((eta.getEtaTicketId()));
                            if (ticket != null &&
                                    64 != ticket.getState()) {
                               eta.setEtaTicket(ticket);
                            } else {
                                validTicket = false;
                            }
                            break;
                        }
                        case 4:
                        {
                            GArrivalTriggerPrivate arriveTrigger = (GArrivalTriggerPrivate) trigger;
                            GTicket ticket =
                                    briroto.getHistoryManager().findTicketByTicketId((arriveTrigger.getMonitoredTicketId()));
                            if (ticket != null &&
                                    64 != ticket.getState())
                            {
                                arriveTrigger.setMonitoredTicket(ticket);
                            }
                            else
                            {
                                validTicket = false;
                            }
                            break;
                        }
                        // Geofence and chrono triggers need no ticket and are re-added as stored.
                        default:
                            break;
                    }
                    if (validTicket) {
                        // Restored triggers are activated here but not saved again.
                        addTrigger(trigger, true);
                    }
                }
            }
        }
    }

    /// Fired by timer watcher when timer runs out
    private void onTimerFired(String trigger_id)
    {
        // Timers are keyed by trigger id; an id that is no longer registered because the trigger
        // was removed meanwhile is ignored.
        if (null == trigger_id)
        {
            return;
        }

        GTrigger trigger = triggersById.get(trigger_id);
        if (null == trigger)
        {
            return;
        }

        // Chrono triggers fire on their timer, while an ETA trigger's timer only re-runs the
        // threshold check that rescheduleEtaCheck set up.
        switch (trigger.getType())
        {
            case 2:
                fireChronoAndRemove((GChronoTrigger) trigger);
                break;
            case 3:
            {
                GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
                checkEtaThreshold(etaTrigger);
                break;
            }
        }
    }

    private void fireTrigger(GTrigger trigger)
    {
        // A time constraint that fails validation suppresses both the fired event and any send; a
        // null constraint places no restriction.
        GTimeConstraint tc = trigger.getTimeConstraint();
        if (null != tc && !tc.validate())
        {
            return;
        }
        eventsOccurred(briroto, 15, 4, trigger);

        // With autoSend, a clone of the trigger's ticket is sent rather than the ticket itself; a
        // trigger without a ticket sends nothing.
        if (trigger.autoSend())
        {
            GTicket send_ticket = trigger.getTicket();
            if (null != send_ticket)
            {
                GTicket sendable = send_ticket.clone();
                briroto.sendTicket(sendable);
            }
        }
    }

    /// Fired by ETA watcher when a watched ticket expires or is deleted
    private void removeTriggerForTicket(String trigger_id, GTicket ticket)
    {
        if (null == trigger_id)
        {
            return;
        }

        GTrigger trigger = triggersById.get(trigger_id);
        if (null == trigger)
        {
            return;
        }

        // Goes through the public removal path, so the trigger is stopped and dropped, and the
        // store is saved.
        removeLocalTrigger(trigger);
    }

    /// Called by ETA watcher when ETA is changed on watched ticket
    private void onEtaTicketChanged(String trigger_id, GTicket ticket)
    {
        if (null == trigger_id)
        {
            return;
        }

        GTrigger trigger = triggersById.get(trigger_id);
        if (null == trigger)
        {
            return;
        }

        GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
        if (null == etaTrigger)
        {
            return;
        }

        // A changed ETA may now cross the threshold, so the check either fires the trigger or
        // schedules another recheck.
        checkEtaThreshold(etaTrigger);
    }

    /// Stops processing for a trigger
    private void stopTrigger(GTrigger trigger, boolean server_removed)
    {
        // Undoes whatever activateTrigger set up for the trigger's type; types it does not list
        // need no cleanup here.
        switch (trigger.getType())
        {
            case 1:
            {
                GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
                proximityMonitor.stopMonitoring(geoTrigger.getRegion());
                break;
            }
            case 2:
            {
                timerScheduler.cancelTimer(trigger.getId());
                break;
            }
            case 6:
            case 7:
            {
                // Remote triggers get a delete request unless the server already dropped them.
                // stop passes true, so stopping the manager leaves remote triggers on the server.
                // On success the listener only emits an event; on failure it re-adds the trigger.
                if (!server_removed)
                {
                    briroto.getServerPost().invokeEndpoint(new TriggerRequest(new RemoteTriggerListener(Helpers.<TriggersManager>wrapThis(this), trigger), trigger.getId()), true);
                }
                break;
            }
            case 3:
            {
                GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
                // Unwatching also drops the ticket's mapping, and cancelling the timer removes any
                // pending recheck.
                etaWatcher.unwatchTicket(etaTrigger.getEtaTicket());
                cancelEtaTimer(etaTrigger);
                break;
            }
            case 5:
            {
                GDepartureTrigger departure = (GDepartureTrigger) trigger;
                // The map entry is removed before the tracker is reset and stopped; a missing
                // tracker, as with an unmatched rule id, is tolerated.
                PlaceTracker tracker = departureTrackers.get(departure);
                departureTrackers.remove(departure);

                if (null != tracker) {
                    tracker.reset();
                    tracker.stop();
                }

                break;
            }
            case 4:
            {
                GArrivalTrigger arrival = (GArrivalTrigger) trigger;
                // Same as departures, but the provider's triggers are cleared before it stops.
                TicketArrivalProvider tracker = arrivalTrackers.get(arrival);
                arrivalTrackers.remove(arrival);

                if (null != tracker) {
                    tracker.clearTriggers();
                    tracker.stop();
                }

                break;
            }
        }
    }

    private void cancelEtaTimer(GEtaTrigger trigger) {
        timerScheduler.cancelTimer(trigger.getId());
    }

    private void save()
    {
        // Builds a root holding a triggers list with one encoded entry per active trigger, so each
        // save replaces the whole stored content.
        GPrimitive root = new Primitive(2);
        int triggerCount = activeTriggers.length();
        GPrimitive triggerList = new Primitive(1);
        for (int idx = 0; idx < triggerCount; ++idx)
        {
            GPersistable trigger = activeTriggers.elementAt(idx);
            GPrimitive triggerData = new Primitive(2);
            trigger.encode(triggerData, 0);
            triggerList.put(triggerData);
        }
        root.put(Helpers.staticString("triggers"), triggerList);

        triggerStore.save(root);
    }

    private void checkEtaThreshold(GEtaTrigger trigger) {
        // nothing to check until a raw ETA is known
        if (0 == ((GTicketPrivate) trigger.getEtaTicket()).getEtaRaw()) {
            return;
        }

        // Transition 2 fires once eta exceeds the threshold and otherwise waits for the next ETA
        // change; transition 1 fires once eta drops below it and otherwise schedules a recheck.
        // Example: with threshold 300000 and transition 1, an eta of 200000 fires and 400000
        // reschedules. Equal values never fire, and any other transition never fires.
        long eta = trigger.getEtaTicket().getEta();
        long threshold = trigger.getThreshold();
        int transition = trigger.getTransition();

        if (2 == transition) {
            if (eta > threshold) {
                fireEtaAndRemove(trigger);
            }
        } else if (1 == transition) {
            if (eta < threshold) {
                fireEtaAndRemove(trigger);
            } else {
                rescheduleEtaCheck(trigger);
            }
        }
    }

    protected void onDeparture(GPlace place, GDepartureTrigger departure)
    {
        // Reached through the departure tracker's callback; the removal that follows stops and
        // releases that tracker.
        fireTrigger(departure);
        removeLocalTrigger(departure);
    }

    @Override
    public void addLocalTrigger(GTrigger trigger)
    {
        if (null == trigger)
        {
            return;
        }

        // Before start, or after stop, briroto is null and every add is dropped.
        if (!isStarted()) {
            return;
        }

        // The id must be non-empty and not already registered. The duplicate check only sees
        // triggers already added, so duplicates queued before sync are caught when flushPending
        // replays them.
        String id = trigger.getId();
        if (Helpers.isEmpty(id))
        {
            return;
        }

        GTrigger existingTrigger = triggersById.get(id);
        if (null != existingTrigger)
        {
            return;
        }

        // ETA and arrival triggers need a ticket whose state shares a bit with 0x12, and departure
        // triggers need a location; other types pass without checks.
        if (3 == trigger.getType())
        {
            GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
            GTicket ticket = etaTrigger.getEtaTicket();
            if ((ticket == null) || 0 == (ticket.getState() & 0x12)) {
                return;
            }
        }
        else if (4 == trigger.getType())
        {
            GArrivalTrigger arrivalTrigger = (GArrivalTrigger) trigger;
            GTicket ticket = arrivalTrigger.getMonitoredTicket();
            if ((ticket == null) || 0 == (ticket.getState() & 0x12)) {
                return;
            }
        }
        else if (5 == trigger.getType())
        {
            GDepartureTrigger departure = (GDepartureTrigger) trigger;
            if (null == departure.getLocation())
            {
                return;
            }
        }

        // After sync the trigger is activated and the store rewritten; before sync it is only
        // queued and not activated.
        if (historySynced) {
            addTrigger(trigger, true);
            save();
        } else {
            pendingTriggers.addElement(trigger);
        }
    }

    protected void flushPending()
    {
        // Runs only once. The flag is set before the replay so that the addLocalTrigger calls
        // below take the synced branch instead of queueing back into the list being read.
        if (historySynced)
        {
            return;
        }
        historySynced = true;

        // Stored triggers load before the pending ones, so a pending trigger whose id is already
        // stored is rejected as a duplicate.
        load();
        int size = pendingTriggers.length();
        for (int i = 0; i < size; ++i)
        {
            addLocalTrigger(pendingTriggers.at(i));
        }
        pendingTriggers.removeAllElements();
        pendingTriggers = null;
    }

    @Override
    public GArray<GTrigger> getLocalTriggers()
    {
        // Returns the internal list itself: the pending list before sync and the active list after
        // it.
        if (historySynced)
        {
            return activeTriggers;
        }
        return pendingTriggers;
    }

    public void fetchRemoteTriggers()
    {
        GBrirotoPrivate briroto = this.briroto;
        if (briroto == null)
        {
            return;
        }

        // The server request sends a successful list to addRemoteTriggers and a failure to
        // notifyListChanged; nothing is sent when the manager is not started.
        briroto.getServerPost().invokeEndpoint(new TriggersJob(new TriggerListListener(Helpers.<TriggersManager>wrapThis(this))), true);
    }

    protected void onArrived(GTicket ticket, GArrivalTrigger arrival)
    {
        fireTrigger(arrival);
        removeLocalTrigger(arrival);
    }

    protected void onArrivalTicketChanged(String trigger_id, GTicket ticket)
    {
        if (null == trigger_id)
        {
            return;
        }

        // Only arrival triggers react. Their provider is cleared and handed the updated ticket, so
        // it tracks that ticket's new state.
        GTrigger trigger = triggersById.get(trigger_id);
        if (null == trigger || 4 != trigger.getType())
        {
            return;
        }

        GArrivalTrigger arrivalTrigger = (GArrivalTrigger) trigger;
        if (null == arrivalTrigger)
        {
            return;
        }

        TicketArrivalProvider tracker = arrivalTrackers.get(arrivalTrigger);
        if (null == tracker)
        {
            return;
        }
        tracker.clearTriggers();
        tracker.ticketAdded(ticket);
    }

    // GProximityListener
    @Override
    public void regionEntered(GRegion region)
    {
        // The region id is used as the trigger id, and flag 1 means the region was entered.
        GTrigger trigger = triggersById.get(region.getId());
        if (null == trigger)
        {
            return;
        }
        fireGeoIfTransition(trigger, 1);
    }

    @Override
    public void regionLeft(GRegion region)
    {
        GTrigger trigger = triggersById.get(region.getId());
        if (null == trigger)
        {
            return;
        }
        // Flag 2 means the region was left.
        fireGeoIfTransition(trigger, 2);
    }

    @Override
    public void removeLocalTrigger(GTrigger trigger)
    {
        if (null == trigger)
        {
            return;
        }

        if (!isStarted()) {
            return;
        }

        // The stored instance found by id is removed rather than the argument, so another object
        // with the same id also removes it. After sync an unknown id is ignored and nothing is
        // saved.
        String id = trigger.getId();
        GTrigger existing = triggersById.get(id);
        if (historySynced && null == existing) {
            return;
        }

        if (historySynced) {
            removeTrigger(existing, false);
            save();
        } else {
            // Pending triggers have not been started, so there is nothing to stop.
            pendingTriggers.removeElement(trigger);
        }
    }

    // GTriggersManagerPrivate
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // briroto is set first because the helpers attached below and fetchRemoteTriggers read it;
        // the tracker maps are recreated because stop sets them to null.
        this.briroto = briroto;
        arrivalTrackers = new GHashtable<GTrigger, TicketArrivalProvider>();
        departureTrackers = new GHashtable<GTrigger, PlaceTracker>();
        historySynced = briroto.getHistoryManager().isSynced();
        // The configuration picks between the platform proximity provider and the location manager
        // for region events.
        if (this.briroto.getConfigPrivate().useBrirotoProximity()) {
            proximityMonitor = new PlatformProximityMonitor();
        } else {
            proximityMonitor = new LocationProximityMonitor();
        }

        proximityMonitor.initialize(this.briroto, Helpers.wrapThis(this));

        timerScheduler = new TimerScheduler();
        timerScheduler.attach(this.briroto, Helpers.wrapThis(this));

        etaWatcher = new EtaTicketWatcher();
        etaWatcher.attach(this.briroto, Helpers.wrapThis(this));

        // The store must be open before load reads from it.
        triggerStore.openStorage(this.briroto.getContextHolder(), this.briroto.getPrefix(), null, Helpers.staticString("triggers_v2"));

        // If history is already synced, stored triggers load now; otherwise additions collect in
        // the pending list until the ETA watcher sees the category 1 event with bit 0x20 and calls
        // flushPending.
        if (historySynced) {
            load();
        } else {
            pendingTriggers = new GVector<GTrigger>();
        }

        fetchRemoteTriggers();
    }

    @Override
    public void stop()
    {
        // Always removes the first element because removeTrigger shrinks the list; passing true
        // avoids server delete requests, and no save is made here.
        while (activeTriggers.length() > 0) {
            removeTrigger(activeTriggers.elementAt(0), true);
        }

        triggerStore.stop();

        proximityMonitor.stop();
        proximityMonitor = null;

        timerScheduler.stop();
        timerScheduler = null;

        etaWatcher.stop();
        etaWatcher = null;

        if (null != pendingTriggers) {
            pendingTriggers.removeAllElements();
            pendingTriggers = null;
        }
        departureTrackers = null;
        arrivalTrackers = null;
        // Cleared last; from here on add and remove calls are ignored.
        briroto = null;
    }

    /// Called when the server confirms deletion of a remote trigger
    private void onTriggerDataUpdated(GPrimitive triggerData, GTrigger trigger)
    {
        eventsOccurred(briroto, 15, 128, trigger);
    }

    /// Called when fetching the remote trigger list fails
    private void notifyListChanged(String id)
    {
        eventsOccurred(briroto, 15, 16, null);
    }

    private boolean isStarted() {
        return briroto != null;
    }

    // GEventSink implementation
    @Override
    public boolean addListener(GEventListener listener)
    {
        // Every GEventSink method delegates to the CommonSink named TriggersManager.
        return eventSink.addListener(listener);
    }

    @Override
    public void associateContext(long contextId, Object context)
    {
        eventSink.associateContext(contextId, context);
    }

    @Override
    public void clearContext(long contextId)
    {
        eventSink.clearContext(contextId);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        eventSink.deriveContext(sink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto,
                               int category,
                               int events,
                               Object cookie)
    {
        // Forwards with this manager as the sink that raised the event.
        eventSink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), briroto, category, events, cookie);
    }

    @Override
    public Object getContext(long contextId)
    {
        return eventSink.getContext(contextId);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public boolean hasContext(long contextId)
    {
        return eventSink.hasContext(contextId);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    /**
     * onSuccess hands its params argument to addRemoteTriggers, and onProgress passes its response
     * through onSuccess as params; errors go to notifyListChanged.
     */
    private static class TriggerListListener implements ServerRequestTask.RequestListener
    {
        private TriggersManager owner;

        public TriggerListListener(TriggersManager owner)
        {
            this.owner = owner;
        }

        //--------------------------------
        // ServerRequestTask.RequestListener implementation
        //--------------------------------

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive params, GPrimitive response)
        {
            owner.addRemoteTriggers(params);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            onSuccess(task, response, null);
        }

        @Override
        public void onError(ServerRequestTask task, String result)
        {
            owner.notifyListChanged(result);
        }
    }

    /**
     * Routes the create request for one trigger: success re-keys the trigger from the server data,
     * and an error removes it locally.
     */
    private static class TriggerUpdateListener implements ServerRequestTask.RequestListener
    {
        private TriggersManager owner;
        private GTrigger trigger;

        public TriggerUpdateListener(TriggersManager owner, GTrigger trigger)
        {
            this.owner = owner;
            this.trigger = trigger;
        }

        //--------------------------------
        // ServerRequestTask.RequestListener implementation
        //--------------------------------

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive params, GPrimitive response)
        {
            owner.updateTriggerFromRemote(params, trigger);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            onSuccess(task, response, null);
        }

        @Override
        public void onError(ServerRequestTask task, String result)
        {
            owner.handleRemoteRemoved(result, trigger);
        }
    }

    /**
     * Routes the delete request for one trigger: success only emits an event, and an error re-adds
     * the trigger without activation.
     */
    private static class RemoteTriggerListener implements ServerRequestTask.RequestListener
    {
        private TriggersManager owner;
        private GTrigger trigger;

        public RemoteTriggerListener(TriggersManager owner, GTrigger trigger)
        {
            this.owner = owner;
            this.trigger = trigger;
        }

        //--------------------------------
        // ServerRequestTask.RequestListener implementation
        //--------------------------------

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive params, GPrimitive response)
        {
            owner.onTriggerDataUpdated(params, trigger);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            onSuccess(task, response, null);
        }

        @Override
        public void onError(ServerRequestTask task, String result)
        {
            owner.addRemoteTrigger(result, trigger);
        }
    }

    /// Schedules timers for chrono and ETA triggers
    private static class TimerScheduler implements GCommon
    {
        /**
         * Maps an event id, here a trigger id, to its posted runnable so that it can be cancelled
         * later.
         */
        private GHashtable<String, Runnable> pendingTasks;
        private GBrirotoPrivate briroto;
        private TriggersManager manager;
        private GHandler handler;

        public TimerScheduler()
        {
        }

        public void attach(GBrirotoPrivate briroto, TriggersManager manager)
        {
            this.briroto = briroto;
            this.manager = manager;
            this.handler = HalFactory.createHandler();
            pendingTasks = new GHashtable<String, Runnable>();
        }

        public void schedule(long atTime, String eventId)
        {
            // Example: atTime 5000 with getTime 3000 posts a task delayed by 2000; a time at or
            // before now fires at once, without a map entry.
            long delta = atTime - briroto.getTime();
            if (delta <= 0L)
            {
                manager.onTimerFired(eventId);
                return;
            }

            Runnable task = new TimerRunnable(Helpers.<TimerScheduler>wrapThis(this), eventId);
            pendingTasks.put(eventId, task);
            handler.postDelayed(task, delta);
        }

        private void runExpired(String eventId)
        {
            // The entry is removed before the callback, so a cancelTimer made during onTimerFired
            // finds nothing to cancel.
            pendingTasks.remove(eventId);
            manager.onTimerFired(eventId);
        }

        public void cancelTimer(String eventId)
        {
            Runnable task = pendingTasks.get(eventId);
            if (null != task)
            {
                handler.cancel(task);
                pendingTasks.remove(eventId);
            }
        }

        public void stop()
        {
            // Cancels every posted task and then drops the map, so attach must run again before
            // this scheduler is used once more.
            Enumeration<String> keys = pendingTasks.keys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                Runnable task = pendingTasks.get(key);
                handler.cancel(task);
            }
            pendingTasks.clear();
            pendingTasks = null;
        }

        /// Runnable implementation
        private static class TimerRunnable implements Runnable
        {
            /**
             * Holds only the scheduler and the id, and hands both back to runExpired when the
             * handler runs it.
             */
            private TimerScheduler scheduler;
            private String eventId;

            public TimerRunnable(TimerScheduler scheduler,
                                 String eventId)
            {
                this.scheduler = scheduler;
                this.eventId = eventId;
            }

            @Override
            public void run()
            {
                scheduler.runExpired(eventId);
            }
        }
    }

    /// Helper class used to watch ticket changes for triggers
    private static class EtaTicketWatcher implements GEventListener
    {
        private GBriroto briroto;
        private TriggersManager manager;
        /**
         * Maps each watched ticket to the trigger id it serves; watching the same ticket again
         * replaces the id.
         */
        private GHashtable<GTicket, String> ticketToTriggerId;

        public void attach(GBriroto briroto, TriggersManager manager)
        {
            this.briroto = briroto;
            this.manager = manager;
            ticketToTriggerId = new GHashtable<GTicket, String>();
            // Registers on briroto for its category 1 events; each watched ticket adds the same
            // listener for its own category 4 events.
            briroto.addListener(listener());
        }

        public void watchTicket(GTicket ticket, String eventId)
        {
            ticket.addListener(listener());
            ticketToTriggerId.put(ticket, eventId);
        }

        public void unwatchTicket(GTicket ticket)
        {
            ticket.removeListener(listener());
            ticketToTriggerId.remove(ticket);
        }

        public void stop()
        {
            // Detaches from briroto and from every watched ticket before clearing the map.
            briroto.removeListener(listener());
            Enumeration<GTicket> tickets = ticketToTriggerId.keys();
            while (tickets.hasMoreElements())
            {
                GTicket ticket = tickets.nextElement();
                ticket.removeListener(listener());
            }
            ticketToTriggerId.clear();
            ticketToTriggerId = null;
        }

        protected GEventListener listener() {
            return Helpers.<GEventListener>wrapThis(this);
        }

        private void handleTicketDone(GTicket ticket)
        {
            // Removes the trigger first, which for ETA triggers already unwatches through
            // stopTrigger, then unwatches explicitly, which also covers a ticket whose trigger is
            // already gone.
            String trigger_id = ticketToTriggerId.get(ticket);
            manager.removeTriggerForTicket(trigger_id, ticket);
            unwatchTicket(ticket);
        }

        private void onEtaTicketUpdate(GTicket ticket) {
            String trigger_id = ticketToTriggerId.get(ticket);
            manager.onEtaTicketChanged(trigger_id, ticket);
        }

        private void onArrivalTicketUpdate(GTicket ticket) {
            String trigger_id = ticketToTriggerId.get(ticket);
            manager.onArrivalTicketChanged(trigger_id, ticket);
        }

        //--------------------------------
        // GEventListener implementation
        //--------------------------------

        @Override
        public void eventsOccurred(GBriroto briroto, int category, int events, Object cookie)
        {
            // In category 1, bit 0x20 flushes the pending triggers and bit 0x10000 ends the
            // trigger of a watched ticket. In category 4, bits 2 and 0x4000000 end the trigger,
            // 0x100 rechecks the ETA and 0x40 goes to arrival handling. Each set bit is handled,
            // even when several arrive in one call.
            if (1 == category)
            {
                if (0x20 == (events & 0x20))
                {
                    manager.flushPending();
                }

                // Some triggers happen when our tickets have finished
                if (0x10000 == (events & 0x10000))
                {
                    GTicket ticket = (GTicket) cookie;
                    if (ticketToTriggerId.containsKey(ticket))
                    {
                        handleTicketDone(ticket);
                    }
                }
            }
            else if (4 == category)
            {
                if (2 == (events & 2))
                {
                    handleTicketDone((GTicket) cookie);
                }

                if (0x4000000 == (events & 0x4000000))
                {
                    handleTicketDone((GTicket) cookie);
                }

                if (0x100 == (events & 0x100))
                {
                    onEtaTicketUpdate((GTicket) cookie);
                }

                if (0x40 == (events & 0x40))
                {
                    onArrivalTicketUpdate((GTicket) cookie);
                }
            }
        }
    }

    private static class DepartureCallback implements PlaceListener
    {
        private TriggersManager owner;
        private GDepartureTrigger departure;

        public DepartureCallback(TriggersManager owner,
                                 GDepartureTrigger departure)
        {
            this.owner = owner;
            this.departure = departure;
        }

        // PlaceListener

        @Override
        public void onPlace(GPlace place)
        {
            // Any place the tracker reports counts as a departure and fires the trigger.
            owner.onDeparture(place, departure);
        }
    }

    private static class ArrivalTicketHandler implements ArrivalListener
    {
        private TriggersManager owner;
        private GArrivalTrigger arrival;

        public ArrivalTicketHandler(TriggersManager owner,
                                    GArrivalTrigger arrival)
        {
            this.owner = owner;
            this.arrival = arrival;
        }

        // ArrivalListener

        @Override
        public void ticketUpdated(GTicket ticket)
        {
            // Any ticket update the arrival provider reports counts as an arrival and fires the
            // trigger.
            owner.onArrived(ticket, arrival);
        }
    }

    private static interface ProximityMonitor extends GCommon
    {
        /**
         * Both monitors follow the same order: initialize once, start and stop monitoring per
         * region, then stop.
         */
        void initialize(GBrirotoPrivate briroto, GProximityListener listener);
        void startMonitoring(GRegion region);
        void stopMonitoring(GRegion region);
        void stop();
    }

    private static class LocationProximityMonitor implements ProximityMonitor, GEventListener
    {
        private GLocationManagerPrivate locationManager;
        private GProximityListener listener;

        @Override
        public void initialize(GBrirotoPrivate briroto, GProximityListener listener)
        {
            locationManager = briroto.getLocationManagerPrivate();
            this.listener = listener;
            // Region events reach this monitor as category 8 events from the location manager.
            locationManager.addListener(Helpers.<GEventListener>wrapThis(this));
        }

        @Override
        public void startMonitoring(GRegion region)
        {
            locationManager.startMonitoring(region);
        }

        @Override
        public void stopMonitoring(GRegion region)
        {
            locationManager.stopMonitoring(region);
        }

        @Override
        public void stop()
        {
            locationManager.removeListener(Helpers.<GEventListener>wrapThis(this));
            locationManager = null;
            listener = null;
        }

        // GEventListener

        @Override
        public void eventsOccurred(GBriroto briroto, int category, int events, Object cookie)
        {
            // Bit 0x10 reports an entry and 0x20 a departure from the region; when both are set
            // only the entry is reported. After stop the listener is null, so late events are
            // dropped.
            if (8 == category)
            {
                if (0x10 == (events & 0x10))
                {
                    if (null != listener) {
                        listener.regionEntered((GRegion) cookie);
                    }
                }
                else if (0x20 == (events & 0x20))
                {
                    if (null != listener) {
                        listener.regionLeft((GRegion) cookie);
                    }
                }
            }
        }
    }

    private static class PlatformProximityMonitor implements ProximityMonitor
    {
        private GProximityProvider provider;

        public PlatformProximityMonitor() { }

        @Override
        public void initialize(GBrirotoPrivate briroto, GProximityListener listener)
        {
            provider = HalFactory.createProximityProvider(briroto.getContextHolder().getContext());
            // The provider reports straight to the manager's listener, without passing through
            // this class.
            provider.setProximityListener(listener);
        }

        @Override
        public void startMonitoring(GRegion region)
        {
            // The null checks make monitoring calls after stop do nothing.
            if (null != provider) {
                provider.startMonitoring(region);
            }
        }

        @Override
        public void stopMonitoring(GRegion region)
        {
            if (null != provider) {
                provider.stopMonitoring(region);
            }
        }

        @Override
        public void stop()
        {
            // Only drops the provider reference; later calls to start or stop monitoring are
            // ignored.
            provider = null;
        }
    }
}
