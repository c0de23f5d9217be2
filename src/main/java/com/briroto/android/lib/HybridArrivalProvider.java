/*
 * Detects ticket arrival with local triggers registered on the triggers manager. For each ticket
 * it adds init geo and ETA triggers with transition 1. When one of those fires, startTracking adds
 * a matching cancel trigger with transition 2 and a single chrono timeout. A firing cancel trigger
 * leads to cancelTracking, which drops the timeout unless the other kind is still tracking and
 * then re-adds the init trigger; a firing timeout reports arrival. mTriggerTickets maps every
 * added trigger back to its ticket, while the three per-kind tables hold each ticket's latest
 * trigger of that kind.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class HybridArrivalProvider implements TicketArrivalProvider {

    @Override
    public void start(GBriroto briroto) {
        // The tables are created here, so start() must run before any other method; stop() sets
        // them to null.
        mTriggerTickets = new GHashtable<GTrigger, GTicket>();
        mGeoTriggers = new GHashtable<GTicket, GGeoTrigger>();
        mChronoTriggers = new GHashtable<GTicket, GChronoTrigger>();
        mEtaTriggers = new GHashtable<GTicket, GEtaTrigger>();
        mBriroto = (GBrirotoPrivate) briroto;
        mTriggersManager = mBriroto.getTriggersManager();

        mTriggerListener = new TriggerListener();
        // The listener forwards each fired trigger to onTriggerFired.
        mTriggerListener.attach(mTriggersManager, Helpers.wrapThis(this));
    }

    @Override
    public void stop() {
        // Triggers are removed before the tables are nulled, since clearTriggers reads them.
        clearTriggers();
        mListener = null;
        mTriggerTickets = null;
        mGeoTriggers = null;
        mChronoTriggers = null;
        mEtaTriggers = null;
        mTriggerListener.stop();
        mTriggerListener = null;
        mBriroto = null;
    }

    @Override
    public void applyConfig(GPrimitive config) {
        String keyTimeout = Helpers.staticString("timeout");
        String keyTimerCancelRadius = Helpers.staticString("timer_cancel_radius");
        String keyTimerCancelEta = Helpers.staticString("timer_cancel_eta");
        String keyTimerInitRadius = Helpers.staticString("timer_init_radius");
        String keyTimerInitEta = Helpers.staticString("timer_init_eta");

        mTimeout = config.getLong(keyTimeout);

        // Each mode is enabled only when both its init and cancel values are present; a later
        // config without them leaves the mode and its values as they were, and triggers already
        // created keep the values they were built with.
        if (config.hasKey(keyTimerInitRadius) && config.hasKey(keyTimerCancelRadius)) {
            mRadiusEnabled = true;
            mInitRadius = config.getLong(keyTimerInitRadius);
            mCancelRadius = config.getLong(keyTimerCancelRadius);
        }

        if (config.hasKey(keyTimerInitEta) && config.hasKey(keyTimerCancelEta)) {
            mEtaEnabled = true;
            mInitEta = config.getLong(keyTimerInitEta);
            mCancelEta = config.getLong(keyTimerCancelEta);
        }
    }

    @Override
    public void ticketAdded(GTicket ticket) {
        addInitTriggers((GTicketPrivate)ticket);
    }

    @Override
    public void ticketRemoved(GTicket ticket) {
        removeTriggers((GTicketPrivate)ticket);
    }

    @Override
    public void clearTriggers() {
        // remove created triggers
        GVector<GTicket> vtickets = new GVector<GTicket>();
        // Tickets are collected first because removeTriggers deletes from mTriggerTickets, the
        // table being enumerated; a ticket with several triggers is listed several times, and the
        // repeated removals find nothing and do nothing.
        Enumeration<GTrigger> triggers_types = mTriggerTickets.keys();
        while(triggers_types.hasMoreElements()) {
            GTrigger trigger = triggers_types.nextElement();
            vtickets.addElement(mTriggerTickets.get(trigger));
        }
        int count = vtickets.length();
        for (int i = 0; i < count; ++i) {
            removeTriggers((GTicketPrivate)vtickets.at(i));
        }
    }

    @Override
    public void setListener(ArrivalListener listener) {
        mListener = listener;
    }

    private void onTimeout(GTicketPrivate ticket) {
        notifyArrival(ticket);
    }

    private void notifyArrival(GTicket ticket) {
        String category = Helpers.staticString("arrival_detection");
        String source = Helpers.staticString("hybrid_arrival_provider");
        if (Debug.getLevel() <= 1) {
            Helpers.log(1, "[Ticket arrival triggered] Provider: HybridArrivalProvider ");
        }
        // The arrival is always logged to diagnostics; with no listener set it is only logged.
        mBriroto.getDiagnosticsManager().logEvent(ticket, category, source,
                Helpers.staticString("arrival_detected"), 43);
        if (null != mListener) {
            mListener.notifyArrival(ticket);
        }
    }

    private void cancelTracking(GTicketPrivate ticket, int trigger_type) {
        GChronoTrigger chrono_trigger = mChronoTriggers.get(ticket);
        if (null != chrono_trigger) {
            // keep the timeout while the other kind of tracking is still active
            boolean other_found = false;
            // Example: geo and ETA tracking have both started and the geo cancel trigger fires;
            // the ETA table still holds its transition-2 cancel trigger, so the timeout stays, and
            // only a later ETA cancel removes it.
            if (1 == trigger_type) {
                GEtaTrigger eta_trigger = mEtaTriggers.get(ticket);
                if ((null != eta_trigger) && (2 == eta_trigger.getTransition())) {
                    other_found = true;
                }
            } else if (3 == trigger_type) {
                GGeoTrigger geo_trigger = mGeoTriggers.get(ticket);
                if ((null != geo_trigger) && (2 == geo_trigger.getTransition())) {
                    other_found = true;
                }
            }
            if (false == other_found) {
                mTriggersManager.removeLocalTrigger(chrono_trigger);
                mTriggerTickets.remove(chrono_trigger);
                mChronoTriggers.remove(ticket);
            }
        }
        String category = Helpers.staticString("arrival_detection");
        String source = Helpers.staticString("hybrid_arrival_provider");
        mBriroto.getDiagnosticsManager().logEvent(ticket, category, source,
                Helpers.staticString("tracking_canceled"), 43);
        // The init trigger of the cancelled kind is re-added so the ticket can start tracking
        // again; the map entry for that kind is overwritten with the new trigger.
        addInitTriggers(ticket, trigger_type);
    }

    private void startTracking(GTicketPrivate ticket, int trigger_type) {
        if (mRadiusEnabled && (1 == trigger_type)) {
            GLatLng dest = ticket.getDestination();
            GLocation loc = CoreFactory.createLocation(dest.getLatitude(), dest.getLongitude());

            // The cancel geofence is centred on the ticket destination with mCancelRadius and
            // replaces the init trigger as the ticket's entry in mGeoTriggers.
            GGeoTrigger geo_trigger = BrirotoFactory.createGeoTrigger(
                STRING_CANCEL_GEO + ticket.getId(), false, null,
                    loc, mCancelRadius, 2);
            mTriggerTickets.put(geo_trigger, ticket);
            mGeoTriggers.put(ticket, geo_trigger);
            mTriggersManager.addLocalTrigger(geo_trigger);
            String category = Helpers.staticString("arrival_detection");
            String source = Helpers.staticString("hybrid_arrival_provider");
            mBriroto.getDiagnosticsManager().logEvent(ticket, category, source,
                    Helpers.staticString("geo_tracking_started"), 43);
        }
        // The ETA cancel trigger uses mCancelEta for this ticket and replaces the ticket's entry
        // in mEtaTriggers.
        if (mEtaEnabled && 3 == trigger_type) {
            GEtaTrigger eta_trigger = BrirotoFactory.createEtaTrigger(
                STRING_CANCEL_ETA + ticket.getId(), false, null, mCancelEta, 2, ticket);
            mTriggerTickets.put(eta_trigger, ticket);
            mEtaTriggers.put(ticket, eta_trigger);
            mTriggersManager.addLocalTrigger(eta_trigger);
            String category = Helpers.staticString("arrival_detection");
            String source = Helpers.staticString("hybrid_arrival_provider");
            mBriroto.getDiagnosticsManager().logEvent(ticket, category, source,
                    Helpers.staticString("eta_tracking_started"), 43);
        }
        // A ticket has at most one timeout, and a second tracking start reuses it, so the deadline
        // is not extended. Example: mTimeout 600 with geo tracking starting at time 1000 sets
        // 1600; ETA tracking starting at 1300 keeps 1600.
        GChronoTrigger chrono_trigger_timeout = mChronoTriggers.get(ticket);
        if (null == chrono_trigger_timeout) {
            chrono_trigger_timeout = BrirotoFactory.createChronoTrigger(
                STRING_TIMEOUT + ticket.getId(), false, null,
                    mBriroto.getTime() + mTimeout);
            mTriggerTickets.put(chrono_trigger_timeout, ticket);
            mChronoTriggers.put(ticket, chrono_trigger_timeout);
            mTriggersManager.addLocalTrigger(chrono_trigger_timeout);
        }
    }

    private void addInitTriggers(GTicketPrivate ticket) {
        addInitTriggers(ticket, 0);
    }

    // trigger_type 1 adds only the geo init trigger, 3 only the ETA one, anything else both.
    private void addInitTriggers(GTicketPrivate ticket, int trigger_type) {
        // The init geofence is centred on the destination with mInitRadius; it is created with
        // transition 1, so its firing starts geo tracking.
        if (mRadiusEnabled && (3 != trigger_type)) {
            GLatLng dest = ticket.getDestination();
            GLocation loc = CoreFactory.createLocation(dest.getLatitude(), dest.getLongitude());

            GGeoTrigger geo_start_trigger =
                BrirotoFactory.createGeoTrigger(STRING_INIT_GEO + ticket.getId(), false, null, loc, mInitRadius, 1);
            mTriggerTickets.put(geo_start_trigger, ticket);
            mGeoTriggers.put(ticket, geo_start_trigger);
            mTriggersManager.addLocalTrigger(geo_start_trigger);
        }
        if (mEtaEnabled && (1 != trigger_type)) {
            GEtaTrigger eta_start_trigger =
                BrirotoFactory.createEtaTrigger(STRING_INIT_ETA + ticket.getId(), false, null, mInitEta, 1, ticket);
            mTriggerTickets.put(eta_start_trigger, ticket);
            mEtaTriggers.put(ticket, eta_start_trigger);
            mTriggersManager.addLocalTrigger(eta_start_trigger);
        }
    }

    private void removeTriggers(GTicketPrivate ticket) {
        // Removes whatever trigger each table currently holds for the ticket, updating the
        // manager, mTriggerTickets and the per-kind table together.
        GChronoTrigger chrono_trigger = mChronoTriggers.get(ticket);
        if (null != chrono_trigger) {
            mTriggersManager.removeLocalTrigger(chrono_trigger);
            mTriggerTickets.remove(chrono_trigger);
            mChronoTriggers.remove(ticket);
        }
        GGeoTrigger geo_trigger = mGeoTriggers.get(ticket);
        if (null != geo_trigger) {
            mTriggersManager.removeLocalTrigger(geo_trigger);
            mTriggerTickets.remove(geo_trigger);
            mGeoTriggers.remove(ticket);
        }
        GEtaTrigger eta_trigger = mEtaTriggers.get(ticket);
        if (null != eta_trigger) {
            mTriggersManager.removeLocalTrigger(eta_trigger);
            mTriggerTickets.remove(eta_trigger);
            mEtaTriggers.remove(ticket);
        }
    }

    private void onTriggerFired(GTrigger trigger) {
        // Triggers that this provider doesn't map to a ticket are ignored.
        GTicketPrivate ticket = (GTicketPrivate)mTriggerTickets.get(trigger);
        if (null == ticket) {
            return;
        }

        // trigger types: 1 = geofence, 2 = chrono, 3 = ETA
        switch(trigger.getType()) {
        case 2:
            GChronoTrigger chrono_trigger = (GChronoTrigger) trigger;
            // A timeout reports arrival only while the ticket still has a timeout entry; the entry
            // is not removed here, so the ticket keeps it until removeTriggers or cancelTracking
            // runs.
            if (mChronoTriggers.containsKey(ticket)) {
                onTimeout(ticket);
            }
            break;
        case 1:
            GGeoTrigger geo_trigger = (GGeoTrigger) trigger;
            // Transition 1 comes from an init trigger and starts tracking of that kind; transition
            // 2 comes from a cancel trigger.
            if (1 == geo_trigger.getTransition())
            {
                startTracking(ticket, 1);
            } else if (2 == geo_trigger.getTransition()) {
                cancelTracking(ticket, 1);
            }
            break;
        case 3:
            GEtaTrigger eta_trigger = (GEtaTrigger) trigger;
            if (1 == eta_trigger.getTransition())
            {
                startTracking(ticket, 3);
            } else if (2 == eta_trigger.getTransition()) {
                cancelTracking(ticket, 3);
            }
            break;
        }
    }

    /**
     * Bridges trigger events from the manager to the provider; attach must run before stop, which
     * reads mTriggersManager.
     */
    private static class TriggerListener implements GEventListener
    {
        public void attach(GTriggersManager triggers_manager, HybridArrivalProvider provider) {
            mTriggersManager = triggers_manager;
            mProvider = provider;
            mTriggersManager.addListener(asListener());
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int subject, int verb, Object data) {
            if (15 == subject && 0 != (verb & 4)) {
                GTrigger trigger = (GTrigger)data;
                mProvider.onTriggerFired(trigger);
            }
        }

        protected GEventListener asListener() {
            return Helpers.wrapThis(this);
        }

        public void stop() {
            mTriggersManager.removeListener(asListener());
        }

        private GTriggersManager mTriggersManager;

        private HybridArrivalProvider mProvider;
    }

    private GBrirotoPrivate mBriroto;

    private ArrivalListener mListener;

    private GTriggersManager mTriggersManager;

    private TriggerListener mTriggerListener;

    /**
     * Both flags stay false until applyConfig sees both matching keys.
     */
    private boolean mRadiusEnabled = false;

    private boolean mEtaEnabled = false;

    private long mTimeout = 0;

    private long mInitRadius;

    private long mCancelRadius;

    private long mInitEta;

    private long mCancelEta;

    /**
     * Reverse index from each trigger this provider added and hasn't removed to its ticket, read
     * by onTriggerFired and clearTriggers.
     */
    private GHashtable<GTrigger, GTicket> mTriggerTickets;

    /**
     * Holds the ticket's latest geo trigger, init or cancel; cancelTracking checks its transition
     * to tell whether geo tracking is active.
     */
    private GHashtable<GTicket, GGeoTrigger> mGeoTriggers;

    private GHashtable<GTicket, GChronoTrigger> mChronoTriggers;

    private GHashtable<GTicket, GEtaTrigger> mEtaTriggers;

    /**
     * Trigger ids are these prefixes followed by the ticket id, e.g. ticket "42" gets the timeout
     * id STRING_TIMEOUT + "42".
     */
    private final static String STRING_TIMEOUT = (Helpers.staticString("timeout_"));

    private final static String STRING_INIT_GEO = (Helpers.staticString("init_geo_"));

    private final static String STRING_CANCEL_GEO = (Helpers.staticString("cancel_geo_"));

    private final static String STRING_INIT_ETA = (Helpers.staticString("init_eta_"));

    private final static String STRING_CANCEL_ETA = (Helpers.staticString("cancel_eta_"));
}
