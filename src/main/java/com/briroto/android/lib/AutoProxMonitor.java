/*
 * Detects arrival at ticket destinations by putting a 60-metre region around each ticket's
 * destination and reporting when the device enters it. start must run first. It creates the
 * ticket-to-region table and a ProximityMonitor on the briroto handler, then subscribes to briroto
 * events. Location updates go from BrirotoLocationListener through locationChanged into the
 * provider. Region entries come back through RegionListener to regionEntered, which maps the
 * region to its ticket, logs it and notifies the arrival listener. stop removes every region and
 * drops the references.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/*package-local*/ class AutoProxMonitor implements TicketArrivalProvider
{
    /**
     * Nothing is usable until start has run, because the region table, provider and briroto
     * reference are all created there.
     */
    public AutoProxMonitor()
    {
    }

    //============================================================================
    // TicketArrivalProvider Interface
    //============================================================================

    @Override
    public void applyConfig(GPrimitive config)
    {
        //Nothing currently required
    }

    /**
     * Caches the new region under the ticket so that ticketRemoved and regionEntered can find it,
     * then hands it to the provider and logs a tracking_started diagnostics event.
     */
    @Override
    public void ticketAdded(GTicket ticket)
    {
        //Setup region
        GLatLng dest = ticket.getDestination();
        String id = ticket.getId();
        GRegion region = new RegionImpl(dest.getLatitude(), dest.getLongitude()
                                        , AutoProxMonitor.ARRIVAL_RADIUS_M
                                        , AutoProxMonitor.ARRIVAL_RADIUS_CONFIDENCE
                                        , id);

        //Cache
        m_ticketRegions.put(ticket, region);

        //Add region
        m_provider.startMonitoring(region);

        //Log
        ((GBrirotoPrivate)m_briroto).getDiagnosticsManager().logEvent(ticket, Helpers.staticString("arrival_detection"),
                                                         Helpers.staticString("autoprox_arrival_provider"),//component
                                                         Helpers.staticString("tracking_started"),
                                                         43L);
    }

    @Override
    public void ticketRemoved(GTicket ticket)
    {
        // A null lookup means the ticket was never added or was already removed; the provider is
        // then left alone, and the remove below still runs.
        GRegion region = m_ticketRegions.get(ticket);
        if (null != region)
        {
            //Remove region
            m_provider.stopMonitoring(region);
        }

        //Remove from cache
        m_ticketRegions.remove(ticket);
    }

    /**
     * Each removal goes through ticketRemoved, so every region is also stopped in the provider,
     * and the table ends up empty.
     */
    @Override
    public void clearTriggers()
    {
        GVector<GTicket> tickets = new GVector<GTicket>();
        //Create a copy of the ticket list so we don't cause an error by modifying the map during the removal iteration
        for (Enumeration<GTicket> e = m_ticketRegions.keys(); e.hasMoreElements();)
        {
            tickets.addElement(e.nextElement());
        }

        int count = tickets.length();
        for (int i=0; i<count; i++)
        {
            ticketRemoved(tickets.at(i));
        }
    }

    @Override
    public void setListener(ArrivalListener listener)
    {
        m_listener = listener;
    }

    /**
     * The provider and its listener are created before attaching to briroto, so a location event
     * arriving right after attach already finds m_provider set.
     */
    @Override
    public void start(GBriroto briroto)
    {
        //Hashtable
        m_ticketRegions = new GHashtable<GTicket,GRegion>();

        //Init Briroto
        m_briroto = briroto;

        //Create proximity monitor
        m_provider = new ProximityMonitor(briroto.getHandler());
        RegionListener pll = new RegionListener(Helpers.wrapThis(this));
        m_provider.setProximityListener(pll);

        //Attach to BRIROTO update loop
        m_brirotoListener = new BrirotoLocationListener();
        m_brirotoListener.attach(Helpers.wrapThis(this), m_briroto);
    }

    /**
     * clearTriggers must run while m_ticketRegions is still set, because it enumerates the table;
     * start has to be called again before any further ticketAdded, since the table is then null.
     */
    @Override
    public void stop()
    {
        clearTriggers();
        m_ticketRegions = null;
        m_listener = null;

        // Detaches from briroto with the same wrapped instance used when attaching.
        m_brirotoListener.stop();
        m_brirotoListener = null;

        m_briroto = null;
    }

    /**
     * Each self-location update is passed on to the provider, which reports region entries through
     * the RegionListener set in start.
     */
    public void locationChanged(GLocation location)
    {
        m_provider.locationChanged(location);
    }

    /**
     * Regions are matched by reference, so only the exact object created in ticketAdded counts,
     * and if several tickets hold it the last one enumerated wins. An unknown region does nothing.
     * A match is logged when the debug level is 1 or lower, recorded as arrival_detected, and
     * reported through ticketUpdated if a listener is set.
     */
    public void regionEntered(GRegion region)
    {
        //Check if ticket already in region list, indicates arrival
        GTicket arrivedTicket = null;
        for (Enumeration<GTicket> e = m_ticketRegions.keys(); e.hasMoreElements();)
        {
            GTicket ticket = e.nextElement();
            GRegion r = m_ticketRegions.get(ticket);

            //Check for entry region
            if (r == region)
            {
                arrivedTicket = ticket;
            }
        }

        if (null != arrivedTicket)
        {
            if (Debug.getLevel() <= 1)
            {
                Helpers.log(1, "[Ticket arrival triggered] Provider: AutoProxProvider ");
            }

            //Log
            ((GBrirotoPrivate)m_briroto).getDiagnosticsManager().logEvent(arrivedTicket, Helpers.staticString("arrival_detection"),
                                                         Helpers.staticString("autoprox_arrival_provider"),
                                                         Helpers.staticString("arrival_detected"),
                                                         43L);

            //Notify
            if (null != m_listener)
            {
                m_listener.ticketUpdated(arrivedTicket);
            }
        }
    }

    /**********************************************************************/
    private static class BrirotoLocationListener implements GEventListener
    {
        //Constructor
        public BrirotoLocationListener()
        {
        }

        //Methods
        public void attach(AutoProxMonitor manager, GBriroto briroto)
        {
            m_manager = manager;
            m_briroto = briroto;
            m_briroto.addListener(createListener());
        }

        //GEventListener
        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object obj)
        {
            // Only type 1 events whose code has bit 0x100 set are handled; the location is read
            // from the local user, not from obj.
            if (1 == type)
            {
                //Has the location changed?
                if (0 != (code & 0x100))
                {
                    GUser self = m_briroto.getUserManager().getSelf();
                    GLocation newLocation = self.getLocation();
                    m_manager.locationChanged(newLocation);
                }
            }
        }

        //Private
        protected GEventListener createListener()
        {
            return Helpers.wrapThis(this);
        }

        public void stop()
        {
            m_briroto.removeListener(createListener());
        }

        private AutoProxMonitor m_manager;
        private GBriroto m_briroto;
    }

    /**********************************************************************/
    private static class RegionListener implements GProximityListener
    {
        //Constructor
        public RegionListener(AutoProxMonitor manager)
        {
            m_manager = manager;
        }

        //GProximityListener
        @Override
        public void regionEntered(GRegion region)
        {
            m_manager.regionEntered(region);
        }

        /**
         * Leaving a region is ignored, so it never undoes a detected arrival.
         */
        @Override
        public void regionLeft(GRegion region)
        {
        }

        private AutoProxMonitor m_manager;
    }

    /**********************************************************************/
    private static final double ARRIVAL_RADIUS_M = 60.0;
    /**
     * Passed as the confidence argument of every region, together with the 60-metre radius above.
     */
    private static final double ARRIVAL_RADIUS_CONFIDENCE = 3.0;

    private GBriroto m_briroto;
    private GProximityProvider m_provider;
    private BrirotoLocationListener m_brirotoListener;
    private ArrivalListener m_listener;
    /**
     * Null before start and after stop; it is the only link from a provider region back to its
     * ticket.
     */
    private GHashtable<GTicket, GRegion> m_ticketRegions;
}
