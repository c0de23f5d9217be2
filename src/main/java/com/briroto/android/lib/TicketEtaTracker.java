/*
 * Keeps the ETA of every ticket sharing one destination up to date by querying directions from the
 * device location and pushing each result to the active tickets. `addTicket` and `refresh` force a
 * query. `requestDirections` then either waits for a first location through `LocationListener`,
 * issues a query answered by `DirectionsListener`, or reuses the last ETA. Every outcome ends in
 * `onDirectionsReceived`, which reschedules a `DirectionsTimerTask` that calls
 * `requestDirections(false)` again. Queries only run between `start` and `stop`. The `querying`
 * flag keeps at most one query outstanding, and `paused` suppresses both queries and timers.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class TicketEtaTracker implements GSession
{
    /**
     * Null before `start` and after `stop`; `requestDirections` and `onDirectionsReceived` treat
     * null as "not started" and do nothing.
     */
    private GBrirotoPrivate briroto;
    private Runnable pendingTimer;
    private GLocation lastLocation;
    private GLatLng destination;
    /**
     * Only the keys are used here; `addTicket` always stores 0 as the value.
     */
    private GHashtable<GTicketPrivate, Long> tickets;
    /**
     * Set when a query is issued and cleared by either callback, so a second request cannot
     * overlap a pending one.
     */
    private boolean querying;
    /**
     * Last ETA received, re-pushed with a fresh timestamp when the device has not moved far enough
     * to query again.
     */
    private long eta;
    private boolean paused;
    private GEventListener locationListener;
    /**
     * -1 means no mode yet; `start` then takes the directions manager's mode.
     */
    private int travelMode = -1;
    /**
     * Once `updateTravelMode` sets it, `refresh` stops overwriting `travelMode` from the manager.
     */
    private boolean travelModeSet;

    private static class DirectionsListener implements GEventListener
    {
        private TicketEtaTracker tracker;

        public DirectionsListener(TicketEtaTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int events, Object extra)
        {
            // The directions object arrives as `extra`. After handing its result or failure to the
            // tracker, the listener detaches, so each query reports back at most once.
            if (19 == eventType)
            {
                if ((events & 3) != 0)
                {
                    Debug.log(3, "[DirectionListener.eventsOccurred] Directions Changed");
                    GDirectionsPrivate directions = (GDirectionsPrivate)extra;
                    tracker.onDirectionsReceived(directions.getEtaTs(), directions.getEta(), directions.getTrack());
                    directions.removeListener(Helpers.wrapThis(this));
                }
                else if ((events & 4) != 0)
                {
                    Debug.log(3, "[DirectionListener.eventsOccurred] Directions Not Found");
                    GDirectionsPrivate directions = (GDirectionsPrivate)extra;
                    tracker.onDirectionsNotFound(directions);
                    directions.removeListener(Helpers.wrapThis(this));
                }
            }
        }
    }

    private static class LocationListener implements GEventListener
    {
        private TicketEtaTracker tracker;

        public LocationListener(TicketEtaTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int events, Object extra)
        {
            // Reacts only to this event type with this flag bit; the tracker then removes this
            // listener and forces a query.
            if ((1 == eventType) && ((events & 0x100) != 0))
            {
                Debug.log(3, "[LocationListener.eventsOccurred] Location acquired");
                tracker.onLocationAcquired();
            }
        }
    }

    private static class DirectionsTimerTask implements Runnable
    {
        private TicketEtaTracker tracker;

        public DirectionsTimerTask(TicketEtaTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void run()
        {
            Debug.log(3, "[DirectionsTimer.run] Fired");
            tracker.onTimerFired();
        }
    }

    private void startLocationListening()
    {
        if (null != locationListener)
        {
            return;
        }

        locationListener = new LocationListener(Helpers.wrapThis(this));
        briroto.addListener(locationListener);
    }

    private void cancelTimer()
    {
        if (null != pendingTimer)
        {
            briroto.getHandler().cancel(pendingTimer);
            pendingTimer = null;
        }
    }

    /**
     * Takes the per-ticket interval from the routing config provider when one exists and tickets
     * are present. A negative value falls back to the configured default, and the result is raised
     * to at least 30000. Example: the provider returns -1 and the config gives 10000, so the
     * interval is 30000.
     */
    private long getEtaInterval()
    {
        long interval = -1;

        GRoutingConfigProvider routingConfigProvider = briroto.getDirectionsManager().getRoutingConfigProvider();
        if (null != routingConfigProvider && isRunning())
        {
            // `isRunning()` guarantees at least one key, so `nextElement` has an element; the
            // first ticket enumerated decides for all.
            GTicket ticket = tickets.keys().nextElement();
            interval = routingConfigProvider.getEtaIntervalForTicket(ticket);
        }

        if (interval < 0)
        {
            interval = briroto.getConfig().getEtaUpdateInterval();
        }

        if (interval < 30000)
        {
            interval = 30000;
        }

        return interval;
    }

    private void onLocationAcquired()
    {
        stopLocationListening();
        requestDirections(true);
    }

    private void onTimerFired()
    {
        // Cleared before requesting so `pendingTimer` only ever refers to a task still waiting to
        // run.
        pendingTimer = null;
        requestDirections(false);
    }

    private void onDirectionsNotFound(GDirections notFound)
    {
        // Take over the travel mode reported by the directions (a route not found resets it to 1).
        boolean modeChanged = (travelMode != notFound.getTravelMode());
        travelMode = notFound.getTravelMode();
        querying = false;

        if (modeChanged)
        {
            // Try again at once in the new mode.
            requestDirections(true);
        }
        else
        {
            // Try again when the timer fires; clearing the last location makes that request query.
            lastLocation = null;
            onDirectionsReceived(0, 0, null);
        }
    }

    private void onDirectionsReceived(long ts, long eta, GTrack track)
    {
        // A late directions callback after stop() arrives with no Briroto reference and is dropped
        // without rescheduling.
        if (null == briroto)
        {
            return;
        }

        // Cleared even when there is no result, so the next timer tick can query again.
        querying = false;
        // A zero timestamp or ETA means no usable result; tickets are left untouched and only the
        // timer is rescheduled.
        if ((ts != 0) && (eta != 0))
        {
            this.eta = eta;
            Enumeration<GTicketPrivate> e = tickets.keys();
            while (e.hasMoreElements())
            {
                // Pass off the result.
                GTicketPrivate ticket = e.nextElement();
                if (ticket.isActive())
                {
                    GTravelMode ticketTravelMode = ticket.getTravelMode();
                    if (null == ticketTravelMode || (ticketTravelMode.getMode() != travelMode))
                    {
                        // Ticket hasn't been updated; correct here.
                        ticket.updateTravelMode(new TravelModeImpl(travelMode, null));
                    }
                    // The track is flagged 1 only for a visible ticket when a track came back;
                    // otherwise -1 is passed.
                    ticket.updateEta(1, ts, eta, ((null != track && ticket.isVisible()) ? 1 : -1), track);
                }
            }
        }

        // Just keep ticking..
        scheduleTimer();
    }

    /**
     * Does nothing while paused. Otherwise it replaces any pending task, so at most one timer is
     * outstanding.
     */
    private void scheduleTimer()
    {
        if (paused)
        {
            return;
        }

        cancelTimer();
        pendingTimer = new DirectionsTimerTask(Helpers.wrapThis(this));
        briroto.getHandler().postDelayed(pendingTimer, getEtaInterval());
    }

    private void stopLocationListening()
    {
        if (null == locationListener)
        {
            return;
        }

        briroto.removeListener(locationListener);
        locationListener = null;
    }

    /**
     * With `force` false, the query runs only if there is no last location or the device moved at
     * least 150 from it. For example, after a 120 move, no query is sent and the previous ETA is
     * re-pushed with `briroto.getTime()` before the timer is rescheduled.
     */
    private void requestDirections(boolean force)
    {
        // Bail if no reference, if querying or if paused.
        if ((null == briroto) || querying || paused)
        {
            return;
        }

        GDirectionsManager manager = briroto.getDirectionsManager();
        GPrimitive directionsProvider = null;
        GRoutingConfigProvider routingConfigProvider = manager.getRoutingConfigProvider();
        if (null != routingConfigProvider && isRunning())
        {
            GTicket ticket = tickets.keys().nextElement();
            // NOTE: Always favor routing config provider unless routing is explicitly disabled.
            if (routingConfigProvider.hasRoutingConfig(ticket))
            {
                // Routing config is provided but routing is disabled: skip all directions logic.
                if (!routingConfigProvider.isRoutingEnabledForTicket(ticket))
                {
                    // Returns before `cancelTimer`, so no new timer is scheduled from here; when
                    // this came from a fired timer, polling stops until the next `addTicket` or
                    // `refresh`.
                    return;
                }
                directionsProvider = routingConfigProvider.getDirectionsProviderForTicket(ticket);
            }
        }

        // Kill any timer, if one exists.
        cancelTimer();

        // Bail if no current location.
        GLocation location = briroto.getLocationManager().getLocation();
        if (null == location)
        {
            // No timer is scheduled here; the location listener's callback forces the next query.
            startLocationListening();
            return;
        }

        // Request directions if there's no last location, if force is enabled or if we've
        // moved >=150m from the last query.
        if ((force || (null == lastLocation) || (location.distanceTo(lastLocation) >= 150)))
        {
            querying = true;
            lastLocation = location;

            // Query Directions
            GEventSink event = manager.queryDirections(location, destination, travelMode, directionsProvider);
            // A null sink means no query is pending; it is handled as an empty result so
            // `querying` is reset and the timer keeps running.
            if (null != event)
            {
                event.addListener(new DirectionsListener(Helpers.wrapThis(this)));
            }
            else
            {
                onDirectionsReceived(0, 0, null);
            }
            return;
        }

        // Just keep ticking.
        onDirectionsReceived(briroto.getTime(), eta, null);
    }

    /**
     * Only copies the destination and an optional travel mode; the ticket itself is registered
     * through `addTicket`.
     */
    public TicketEtaTracker(GTicket ticket)
    {
        destination = ticket.getDestination();
        tickets = new GHashtable<GTicketPrivate, Long>();
        querying = false;
        eta = 0;
        paused = false;
        travelModeSet = false;
        GTravelMode travelMode = ticket.getTravelMode();
        if (null != travelMode)
        {
            this.travelMode = travelMode.getMode();
        }
    }

    @Override
    public GLatLng getDestination()
    {
        return destination;
    }

    @Override
    public boolean isRunning()
    {
        return (tickets.size() > 0);
    }

    @Override
    public void addTicket(GTicketPrivate ticket)
    {
        // Every added ticket forces an immediate query, though the `querying` check still blocks
        // it while another query is pending.
        tickets.put(ticket, 0l);
        requestDirections(true);
    }

    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        tickets.remove(ticket);
        // Removing the last ticket stops the timer but leaves any location listener attached.
        if (tickets.size() == 0)
        {
            cancelTimer();
        }
    }

    @Override
    public void refresh()
    {
        // `briroto` is dereferenced directly, so this needs a prior `start`.
        if (!travelModeSet)
        {
            GDirectionsManager manager = briroto.getDirectionsManager();
            travelMode = manager.getTravelMode();
        }
        requestDirections(true);
    }

    @Override
    public void setPaused(boolean pause)
    {
        // Unpausing schedules nothing; updates resume on the next `refresh` or `addTicket`.
        if (pause != paused)
        {
            paused = pause;
            if (paused)
            {
                cancelTimer();
            }
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Bail if already started.
        if (null != this.briroto)
        {
            return;
        }

        // Capture reference.
        this.briroto = briroto;
        // A mode taken from the ticket in the constructor is kept; only an unset mode is filled
        // in.
        if ((-1 == travelMode))
        {
            GDirectionsManager manager = briroto.getDirectionsManager();
            travelMode = manager.getTravelMode();
        }
    }

    @Override
    public void stop()
    {
        // Bail if not started.
        if (null == briroto)
        {
            return;
        }

        // Clean up and remove reference.
        cancelTimer();
        stopLocationListening();
        // Clearing the reference makes late directions callbacks and requests return early.
        briroto = null;
    }

    /**
     * Provides a means to update the travel mode for the tracker
     * @param mode Travel mode
     */
    @Override
    public void updateTravelMode(GTravelMode mode)
    {
        if (null == mode)
        {
            return;
        }

        // Remember that a mode was set explicitly.
        travelModeSet = true;
        travelMode = mode.getMode();

        // Tickets whose mode already equals the new one are skipped; no new query is issued for
        // the change.
        Enumeration<GTicketPrivate> e = tickets.keys();
        while (e.hasMoreElements())
        {
            GTicketPrivate ticket = e.nextElement();
            if (!mode.isEqual(ticket.getTravelMode()))
            {
                ticket.updateTravelMode(mode);
            }
        }
    }
}
