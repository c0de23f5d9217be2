/*
 * Detects ticket arrival through platform region monitoring. Each added ticket that has a
 * destination gets a region of arrivalRadius around it, identified by the ticket id and recorded
 * both in ticketsById and on the ticket. Region-entered events from the location manager arrive
 * through RegionEventListener and are mapped back to their ticket by region id. They are then
 * filtered by distance from the last known location, logged and passed to the ArrivalListener.
 * start() must run before tickets are added, since it creates the map and obtains the location
 * manager; stop() removes every region and releases that state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PlatformArrivalProvider implements TicketArrivalProvider {

    // Radius of the region monitored around each ticket destination.
    private double arrivalRadius = 60.0;

    // Region entered events farther than this from the region are discarded.
    private double filterRadius = 1000.0;

    /**
     * May be null, in which case arrivals are only logged.
     */
    private ArrivalListener listener;
    /**
     * Keyed by ticket id, which is also the region id, so a region event can be traced back to its
     * ticket. It exists only between start() and stop().
     */
    private GHashtable<String, GTicket> ticketsById;
    private RegionEventListener regionListener;
    private GLocationManagerPrivate locationManager;
    private GBriroto briroto;

    private void notifyArrival(GTicket ticket) {
        if (Debug.getLevel() <= 1) {
            Helpers.log(1, "[Ticket arrival triggered] Provider: PlatformArrivalProvider ");
        }

        ((GBrirotoPrivate) briroto).getDiagnosticsManager().logEvent(ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("platform_arrival_provider"),
                Helpers.staticString("arrival_detected"),
                43L);

        if (null != listener) {
            listener.ticketUpdated(ticket);
        }
    }

    private void startMonitoring(GTicketPrivate ticket) {
        final GLatLng destination = ticket.getDestination();
        // A ticket without a destination is never monitored and so can never trigger an arrival.
        if (null == destination) {
            return;
        }
        final String ticketId = ticket.getId();
        // The region takes arrivalRadius as it is now, so a later applyConfig does not resize
        // regions already being monitored.
        final GRegion region = new RegionImpl(destination.getLatitude(), destination.getLongitude(), arrivalRadius, 3.0, ticketId);
        ticketsById.put(ticketId, ticket);
        ticket.setXoaRegion(region);
        locationManager.startMonitoring(region);

        ((GBrirotoPrivate) briroto).getDiagnosticsManager().logEvent(ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("platform_arrival_provider"),
                Helpers.staticString("tracking_started"),
                43L);
    }

    private void stopMonitoring(GTicketPrivate ticket) {
        // A ticket with no stored region is left alone, so removing the same ticket twice does
        // nothing the second time.
        final GRegion region = ticket.getXoaRegion();
        if (null != region) {
            locationManager.stopMonitoring(region);
            ticketsById.remove(ticket.getId());
            ticket.setXoaRegion(null);
        }
    }

    private boolean isLocationClose(GRegion region) {
        GLocation lastLocation = locationManager.getLocationProvider().getLastKnownLocation();
        if (lastLocation == null) {
            // If we can't check the distance, just continue on.
            return true;
        }
        double distanceFromRegion = lastLocation.distanceTo(region);

        if(Debug.getLevel() <= 1) {
            StringBuilder b = CoreFactory.createStringBuilder(500);
            b.append("[PlatformArrivalProvider.isLocationClose] Distance: ").append(Helpers.toString(distanceFromRegion, 0));
            b.append(" Filter radius: ").append(Helpers.toString(filterRadius,0));
            Helpers.log(1, b.toString());
        }

        // With the default filterRadius of 1000, a last fix 1200 away drops the event and one 800
        // away lets it through.
        if (distanceFromRegion > filterRadius) {
            // Discard region entered events whose distance exceeds the filter radius.
            Helpers.log(1, "[PlatformArrivalProvider.isLocationClose] Filtering out region entered event with distance > filter radius.");
            return false;
        }
        return true;
    }

    @Override
    public void clearTriggers() {
        // Tickets are copied out first because ticketRemoved deletes entries from ticketsById,
        // which would otherwise change the map while its keys are being enumerated.
        final GVector<GTicket> tickets = new GVector<GTicket>();
        for (final Enumeration<String> e = ticketsById.keys(); e.hasMoreElements();) {
            final String key = e.nextElement();
            tickets.addElement(ticketsById.get(key));
        }
        final int length = tickets.length();
        for (int ii = 0; ii < length; ++ii) {
            ticketRemoved(tickets.at(ii));
        }
    }

    @Override
    public void applyConfig(GPrimitive config) {
        // Only keys present in config overwrite the radii. filterRadius applies from the next
        // region event, and arrivalRadius only to regions created afterwards.
        if (config == null) {
            return;
        }

        final String filterRadiusKey = Helpers.staticString("filter_radius");
        final String arrivalRadiusKey = Helpers.staticString("arrival_radius");

        if (config.hasKey(filterRadiusKey)) {
            filterRadius = config.getDouble(filterRadiusKey);
        }

        if (config.hasKey(arrivalRadiusKey)) {
            arrivalRadius = config.getDouble(arrivalRadiusKey);
        }
    }

    @Override
    public void start(final GBriroto briroto) {
        ticketsById = new GHashtable<String, GTicket>();
        this.briroto = briroto;
        locationManager = (GLocationManagerPrivate)briroto.getLocationManager();
        regionListener = new RegionEventListener();
        regionListener.register(locationManager, Helpers.wrapThis(this));
    }

    @Override
    public void stop() {
        // clearTriggers must run while ticketsById still exists, since it reads the map and stops
        // each ticket's region before the map is dropped.
        clearTriggers();
        ticketsById.clear();
        ticketsById = null;
        regionListener.stop();
        regionListener = null;
        briroto = null;
    }

    @Override
    public void ticketAdded(final GTicket ticket) {
        if (null == ticket) {
            return;
        }
        startMonitoring((GTicketPrivate)ticket);
    }

    @Override
    public void ticketRemoved(final GTicket ticket) {
        if (null == ticket) {
            return;
        }
        stopMonitoring((GTicketPrivate)ticket);
    }

    public void onRegionEntered(final GRegion region) {
        if (null == region) {
            return;
        }
        // Regions not created here, or belonging to tickets already removed, find no entry and are
        // ignored.
        final GTicket ticket = ticketsById.get(region.getId());
        if (null == ticket) {
            return;
        }

        if(!isLocationClose(region)) {
            // Filter out events too far from the region.
            return;
        }

        notifyArrival(ticket);
    }

    @Override
    public void setListener(final ArrivalListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards location manager events to its owner. register must be called before any event can
     * reach onRegionEntered, and stop passes a listener from createListener to removeListener.
     */
    private static class RegionEventListener implements GEventListener {

        private GLocationManager locationManager;
        private PlatformArrivalProvider owner;

        protected GEventListener createListener() {
            return Helpers.wrapThis(this);
        }

        @Override
        public void eventsOccurred(final GBriroto briroto, final int event, final int arg1, final Object arg2) {
            // Location manager event 8 with state flag 0x10 reports a region being entered.
            if (8 == event && 0 != (0x10 & arg1)) {
                // For this event, arg2 carries the entered region.
                final GRegion regionState = (GRegion)arg2;
                owner.onRegionEntered(regionState);
            }
        }

        public void register(final GLocationManager locationManager, final PlatformArrivalProvider owner) {
            this.locationManager = locationManager;
            this.owner = owner;
            locationManager.addListener(createListener());
        }

        public void stop() {
            locationManager.removeListener(createListener());
        }
    }

}
