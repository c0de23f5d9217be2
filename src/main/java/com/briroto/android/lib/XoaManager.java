package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Feeds monitored tickets to up to three arrival providers (platform, hybrid and auto), which are
 * configured from the XoA profile, and handles the arrivals they report.
 */
class XoaManager
    implements GEventListener
{
    /**
     * Triggered when a ticket has arrived.
     *
     * @param ticket    ticket that arrived
     */
    private void onTicketArrived(GTicket ticket)
    {
        // Log and send event
        Helpers.log(1, "[XoaManager.ticketArrived]");
        // The ticket is withdrawn from every active provider before the arrival is logged and
        // announced.
        pushTicketToHandlers((GTicketPrivate) ticket);
        _briroto.getDiagnosticsManager().logEvent(ticket, Helpers.staticString("ticket"), Helpers.staticString("state"), Helpers.staticString("arrived"));
        // The ticket is modified here only when the expire-on-arrival setting is 2.
        if (2 == getExpireOnArrivalSetting())
        {
            ticket.modify(0, null, null);
        }
        ticket.eventsOccurred(_briroto, 4, 2097152, ticket);
        _briroto.eventsOccurred(_briroto, 1, 524288, ticket);
    }

    private boolean shouldMonitorTicket(GTicketPrivate ticket)
    {
        // Check if we should automatically process XoA
        if (_config.getExpireOnArrival() == 0)
        {
            return false;
        }

        // Check if listener wants to override
        if (null != _xoaListener)
        {
            return _xoaListener.shouldMonitorTicket(ticket);
        }
        return true;
    }

    /**
     * Starts Automatic Proximity on the given set of arrival points and enables
     * the XoaManager to monitor for arrivals.
     *
     * @param info - GPrimitive object holding config info for auto prox
     */
    private void sendAutoProx(GPrimitive info)
    {
        // Check the proximity handler
        if (null == _autoProx)
        {
            // Each provider is created, wired and started only once; later profiles just reapply
            // its config.
            _autoProx = new AutoProxMonitor();
            _autoProx.setListener(new XoaTicketListener(Helpers.wrapThis(this)));
            _autoProx.start(_briroto);
        }
        _autoProx.applyConfig(info);
    }

    /**
     * Starts Hybrid Proximity on the given set of arrival points
     *
     * @param info - GPrimitive object holding config info for hybrid prox
     */
    private void sendHybridProx(GPrimitive info)
    {
        // Check the proximity handler
        if (null == _hybridProx)
        {
            _hybridProx = new HybridArrivalProvider();
            _hybridProx.setListener(new XoaTicketListener(Helpers.wrapThis(this)));
            _hybridProx.start(_briroto);
        }
        _hybridProx.applyConfig(info);
    }

    private void sendPlatformProx(GPrimitive info)
    {
        // Check the proximity handler
        if (null == _platformProx)
        {
            _platformProx = new PlatformArrivalProvider();
            _platformProx.setListener(new XoaTicketListener(Helpers.wrapThis(this)));
            _platformProx.start(_briroto);
        }
        _platformProx.applyConfig(info);
    }

    private void updateAutoProx(GPrimitive info)
    {
        if (null != info)
        {
            sendAutoProx(info);
        }
        else
        {
            stopAutoProx();
        }
    }

    private void updateHybridProx(GPrimitive info)
    {
        if (null != info)
        {
            sendHybridProx(info);
        }
        else
        {
            stopHybridProx();
        }
    }

    private void updatePlatformProx(GPrimitive info)
    {
        if (null != info)
        {
            sendPlatformProx(info);
        }
        else
        {
            stopPlatformProx();
        }
    }

    private void notifyHandlers(GTicketPrivate ticket)
    {
        // Removal runs before addition, so a provider that already holds the ticket receives it
        // again as a new addition.
        pushTicketToHandlers(ticket);
        if (null != _platformProx)
        {
            _platformProx.ticketAdded(ticket);
        }
        if (null != _hybridProx)
        {
            _hybridProx.ticketAdded(ticket);
        }
        if (null != _autoProx)
        {
            _autoProx.ticketAdded(ticket);
        }
    }

    private boolean tryMonitorTicket(GTicketPrivate ticket)
    {
        // Check if the ticket is inactive, then ignore it
        if (!ticket.isActive() || Helpers.isEmpty(ticket.getId()) || (null == ticket.getDestination()))
        {
            return false;
        }

        // Check if configured
        if (!shouldMonitorTicket(ticket))
        {
            return false;
        }
        notifyHandlers(ticket);
        return true;
    }

    /**
     * Stops auto prox updates.
     */
    private void stopAutoProx()
    {
        // Discard the autoprox handler
        if (null != _autoProx)
        {
            _autoProx.stop();
            // Detaching the listener after stop keeps any later callback from this provider from
            // reaching the manager.
            _autoProx.setListener(null);
            _autoProx = null;
        }
    }

    /**
     * Stops hybrid prox updates.
     */
    private void stopHybridProx()
    {
        // Discard the hybrid prox handler
        if (null != _hybridProx)
        {
            _hybridProx.stop();
            _hybridProx.setListener(null);
            _hybridProx = null;
        }
    }

    private void stopPlatformProx()
    {
        // Discard the platform prox handler
        if (null != _platformProx)
        {
            _platformProx.stop();
            _platformProx.setListener(null);
            _platformProx = null;
        }
    }

    private void pushTicketToHandlers(GTicketPrivate ticket)
    {
        if (null != _platformProx)
        {
            _platformProx.ticketRemoved(ticket);
        }
        if (null != _hybridProx)
        {
            _hybridProx.ticketRemoved(ticket);
        }
        if (null != _autoProx)
        {
            _autoProx.ticketRemoved(ticket);
        }
    }

    private void refreshTicket(GTicketPrivate ticket)
    {
        // Add the ticket to the list of ticket in consideration
        if (!tryMonitorTicket(ticket))
        {
            // Update ticket state
            pushTicketToHandlers(ticket);
        }
    }

    private void setXoaProfile(GPrimitive profile)
    {
        // Check for array
        if (1 != profile.type())
        {
            // Nothing to do
            return;
        }

        // Clear current hash
        _profiles.clear();

        // Loop through items and add to hash
        GArray<GPrimitive> arr = profile.getArray();
        for (int i = 0, len = arr.length(); i < len; ++i)
        {
            // Get id
            GPrimitive val = arr.at(i);
            // Entries are keyed by "id", so when ids repeat the last entry wins.
            String id = val.getString(Helpers.staticString("id"));

            // Add entry to hashmap
            _profiles.put(id, val);
        }

        // Execute the different requests
        updatePlatformProx(_profiles.get(Helpers.staticString("platform_prox")));
        updateAutoProx(_profiles.get(Helpers.staticString("auto_prox")));
        updateHybridProx(_profiles.get(Helpers.staticString("hybrid_prox")));
        triggerXoAUpdate();
    }

    /**
     * Add a ticket to the set of managed tickets.
     *
     * @param ticket    ticket to add
     */
    public void addTicket(GTicketPrivate ticket)
    {
        // The listener is added before the first check, so later state changes of the ticket are
        // still handled.
        ticket.addListener(Helpers.wrapThis(this));
        tryMonitorTicket(ticket);
    }

    /**
     * Remove a ticket from the set of managed tickets.
     *
     * @param ticket    ticket to remove
     */
    public void removeTicket(GTicketPrivate ticket)
    {
        pushTicketToHandlers(ticket);
        ticket.removeListener(Helpers.wrapThis(this));
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int events, Object extra)
    {
        // Check for ticket events
        if (4 == eventType)
        {
            // Start monitoring the ticket if possible
            if (0 != (events & 1))
            {
                tryMonitorTicket((GTicketPrivate) extra);
            }

            // Refresh the ticket's monitoring state
            if (0 != (events & 0x40))
            {
                refreshTicket((GTicketPrivate) extra);
            }

            // Monitor own tickets, drop all others
            if (0 != (events & 0x1000000))
            {
                GTicketPrivate ticket = (GTicketPrivate) extra;
                if (ticket.isMine())
                {
                    tryMonitorTicket(ticket);
                }
                else
                {
                    pushTicketToHandlers(ticket);
                }
            }

            // Stop managing the ticket
            if (0 != (events & 2))
            {
                removeTicket((GTicketPrivate) extra);
            }
        }
        // Check for config changes
        else if (11 == eventType)
        {
            // Reload the XoA profile
            if (0 != (events & 1))
            {
                setXoaProfile(_config.getXoaProfile());
            }
        }
    }

    /**
     * Every known ticket is re-evaluated so the new listener's decisions take effect at once. This
     * requires that start() has already run.
     */
    public void setXoAListener(GXoAListener xoaListener)
    {
        _xoaListener = xoaListener;
        triggerXoAUpdate();
    }

    /**
     * _profiles and _historyManager must be set before setXoaProfile, because it fills the hash
     * and then triggerXoAUpdate reads the history.
     */
    public void start(GBrirotoPrivate briroto)
    {
        // Initialize profiles hash map
        _profiles = new GHashtable<String, GPrimitive>();
        _briroto = briroto;

        // Initialize locals
        _historyManager = briroto.getHistoryManager();

        // Listen for config changes
        _config = briroto.getConfig();
        _config.addListener(Helpers.wrapThis(this));

        // Apply the current XoA profile
        setXoaProfile(_config.getXoaProfile());
    }

    /**
     * The config listener is removed first, so no profile reload can run once _profiles becomes
     * null.
     */
    public void stop()
    {
        // Remove ourselves from being a config listener
        _config.removeListener(Helpers.wrapThis(this));

        // Stop prox providers
        stopPlatformProx();
        stopAutoProx();
        stopHybridProx();

        // Clear profile hash map
        _profiles.clear();
        _profiles = null;
    }

    public void triggerXoAUpdate()
    {
        // Run through set of tickets
        GArray<GTicket> tickets = _historyManager.getTickets();
        for (int i = 0, len = tickets.length(); i < len; ++i)
        {
            refreshTicket((GTicketPrivate) tickets.at(i));
        }
    }

    public XoaManager()
    {
    }

    private GBrirotoPrivate _briroto;
    private GHistoryManager _historyManager;
    private GConfig _config;
    private GXoAListener _xoaListener;
    private TicketArrivalProvider _platformProx;
    private TicketArrivalProvider _hybridProx;
    private TicketArrivalProvider _autoProx;
    private GHashtable<String, GPrimitive> _profiles;

    private static class XoaTicketListener
        implements ArrivalListener
    {
        public XoaTicketListener(XoaManager owner)
        {
            _owner = owner;
        }

        @Override
        public void ticketUpdated(GTicket ticket)
        {
            _owner.onTicketArrived(ticket);
        }

        private XoaManager _owner;
    }

    private int getExpireOnArrivalSetting()
    {
        return _config.getExpireOnArrival();
    }
}
