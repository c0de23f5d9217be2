package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GUserProfile;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/* package */
class TicketHistoryManager implements GHistoryManagerPrivate
{
    /**
     * Holds the persisted ticket list and stored expiry values; loaded in start(), saved in stop()
     * and on pause, and dropped to null once stopped.
     */
    private TicketHistoryStore ticketState = new TicketHistoryStore();

    private boolean synced;

    /**
     * Kept sorted by TicketComparator: active tickets first, then mine, then visible, then latest
     * expiry. Several loops stop early because they rely on this order.
     */
    private GVector<GTicket> tickets;
    private GHashtable<String, GTicket> ticketsById;
    private GHashtable<String, GTicket> ticketsByInviteCode;

    private long lastViewTime;
    /**
     * Set to lastViewTime plus the post rate period; isSomeoneWatching() compares the corrected
     * clock against this value.
     */
    private long watchingUntil;
    private long latestExpireTime;
    /**
     * IDs whose "completed" event waits for a partial location upload to finish; completePending()
     * drains the list.
     */
    private GVector<String> pendingTicketIds; 

    private boolean preSyncEventsEnabled;
    private boolean cancellationTimerEnabled;
    private int cancellationTimeout;
    private int expirationMode;

    private GBrirotoPrivate briroto;
    private GServerPost serverPost;
    private GTicketProtocol ticketProtocol;
    private XoaManager xoaUpdater;
    private GConfigPrivate config;
    private GCorrectedTime correctedTime;
    private DeleteAfterCompleteListener ticketMonitor;
    private TicketLocationTracker locationTracker;

    private GSharedPreferences preferences;

    private Comparator<GTicket> ticketComparator;
    /**
     * Guards against re-entrant sorting: orderChanged() returns at once while this is set, and
     * sortTickets() clears it.
     */
    private boolean orderPending;

    public TicketHistoryManager()
    {
        synced = false;

        tickets = new GVector<GTicket>();
        ticketsById = new GHashtable<String, GTicket>();
        ticketsByInviteCode = new GHashtable<String, GTicket>();

        lastViewTime = 0L;
        watchingUntil = 0L;
        latestExpireTime = 0L;
        pendingTicketIds = new GVector<String>();

        preSyncEventsEnabled = true;
        cancellationTimerEnabled = false;
        // In milliseconds, so 60000 cancels a pending create request after one minute when the
        // cancellation timer is on.
        cancellationTimeout = 60000;
        expirationMode = 0;

        ticketComparator = new TicketComparator();
        orderPending = false;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
        serverPost = this.briroto.getServerPost();
        ticketProtocol = this.briroto.getTicketProtocol();
        config = (GConfigPrivate) this.briroto.getConfig();
        correctedTime = this.briroto.getCorrectedTime();
        // Preferences are opened with the instance prefix, so each instance keeps its own
        // latest-expire value.
        preferences = HalFactory.openSharedPreferences(this.briroto.getContextHolder().getContext(), this.briroto.getPrefix());

        // Load persisted data
        if (null == ticketState)
        {
            ticketState = new TicketHistoryStore();
        }
        ticketState.start(briroto);

        // Start up XoA/config monitoring
        startConfigListener();

        // Start up monitoring services
        ticketMonitor = new DeleteAfterCompleteListener();
        // XoA (started just above) and the completion monitor must exist before any ticket is
        // added, because addTicketInternal registers every ticket with both.
        ticketMonitor.start(this.briroto);
        locationTracker = new TicketLocationTracker(briroto);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void stop()
    {
        // Save all tickets
        ticketState.finish(tickets);

        // Shut down all tickets
        while (tickets.size() > 0)
        {
            // Always takes element 0, because removeTicket shrinks the list; a forward index would
            // skip every other ticket.
            GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(0);
            removeTicket(ticket);
        }

        // Stop processors, no longer needed since the tickets will be gone
        locationTracker.stop();
        // The tracker is stopped only after all tickets are removed, which also detaches its
        // listener and stops location if it held any tickets.
        locationTracker = null;
        stopConfigListener();
        ticketMonitor.stop();
        ticketMonitor = null;

        // Clear latest expiration time
        persistLatestExpireTime(0L);

        // Once these are null, calls that use briroto or ticketState fail until start() runs
        // again.
        ticketState = null;
        preferences = null;
        config = null;
        serverPost = null;
        ticketProtocol = null;
        briroto = null;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void syncFresh()
    {
        // Only the first sync comes here; later syncs use syncRefresh().
        if (isSynced())
        {
            return;
        }

        if (needsHistorySync())
        {
            requestHistory(true);
        }
        else
        {
            // No server history is needed, so a local sync is posted to the handler instead. It
            // runs later, not inside this call.
            scheduleSync();
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public void syncRefresh()
    {
        // A partial refresh that looks back at most four hours; see requestHistory.
        requestHistory(false);
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean isSynced()
    {
        return synced;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void enablePreSyncEvents(boolean enabled)
    {
        preSyncEventsEnabled = enabled;
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean arePreSyncEventsEnabled()
    {
        return preSyncEventsEnabled;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void syncedWithServer(InternalStructs.SyncResult syncResult, boolean shouldPreserveComments)
    {
        // If we have no app then we don't need to sync with local storage
        if (null == briroto)
        {
            // After stop() briroto is null, so a server reply that arrives late is dropped here.
            return;
        }

        // Remember whether this is the first sync
        boolean wasSynced = synced;

        // Synchronize with the state of used to
        if (synced)
        {
            // If we are already synced then removing tickets that don't exist
            // anymore is the first and only task of this process
            int ticketCount = tickets.size();
            // Relies on the sorted order: once a ticket expires before the sync's lower bound, the
            // rest are older still and lie outside the fetched window.
            for (int ii = 0; ii < ticketCount; ++ii)
            {
                // Get the ticket from the local list, we know that it already
                // exists since we are already synced with the server.
                GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(ii);
                String id = ticket.getId();
                if (Helpers.isEmpty(id))
                {
                    // Ignore tickets with no ID
                    continue;
                }

                // If the ticket expires before the lower bound then we are done removing
                // invalid tickets.
                long expireTime = ticket.getExpireTime();
                if (expireTime < syncResult.expireLowerBound)
                {
                    // Tickets older than the fetched range are kept as they are, since the server
                    // result says nothing about them.
                    break;
                }

                // Check the current ticket against the ticket by the same ID, if it
                // exists in the current history.
                GTicketPrivate received = syncResult.ticketsById.get(id);
                // Matched entries are removed from the result, so only tickets this device has
                // never seen are left for the sibling pass below.
                if (received != null)
                {
                    // The ticket exists on both sides, merge it
                    ticket.merge(received, briroto, shouldPreserveComments, shouldPreserveComments);

                    // Remove it from this get, we don't want to handle it again
                    syncResult.ticketsById.remove(id);
                }
                else
                {
                    // Ticket doesn't exist anymore, remove it
                    removeTicket(ticket);
                    // removeTicket shrinks the list, so the index and count step back to visit the
                    // element that moved into this slot.
                    --ii;
                    --ticketCount;
                }
            }

            // We may have siblings in the list that didn't exist at the time of the sync.
            // Take all the tickets that are still left in our temp table of tickets and
            // at all the siblings.
            Enumeration<String> keys = syncResult.ticketsById.keys();
            // Only siblings are added from the leftovers. Other tickets that are new to this side
            // are not added on a refresh.
            while (keys.hasMoreElements())
            {
                String id = keys.nextElement();
                GTicketPrivate ticket = syncResult.ticketsById.get(id);
                if (ticket.isSibling())
                {
                    // Add the sibling and then refresh it
                    addTicket(ticket);
                    ticketProtocol.refreshTicket(ticket, false);
                }
            }

            // Ok for posting
            briroto.okToPost();
        }
        else
        {
            // Otherwise, just make sure that the DirectionsManager is created first since
            // we may use it in our initialization
            briroto.getDirectionsManager();

            // Add the past
            Enumeration<GTicketPrivate> e = ticketState._tickets.elements();
            // Persisted tickets go in first and without events, so server tickets below merge into
            // them instead of making duplicates.
            while (e.hasMoreElements())
            {
                GTicketPrivate ticket = e.nextElement();
                addTicketInternal(ticket, false);
            }

            // Merge in with our current histroy
            e = syncResult.tickets.elements();
            while (e.hasMoreElements())
            {
                // Is this ticket already in our list?
                GTicketPrivate ticket = e.nextElement();
                // Server tickets are matched by ID; a ticket that already exists is merged, not
                // added a second time.
                GTicketPrivate actual = (GTicketPrivate)findTicketById(ticket.getId());
                if (null == actual)
                {
                    // Add the ticket
                    addTicket(ticket);
                }
                else
                {
                    // Merge the ticket with what we already have
                    actual.merge(ticket, briroto, false, false);
                }

                // If we see an active ticket, expire stragglers
                if (ticket.isActive())
                {
                    ticket.updateWatchingState();
                }
            }

            // Set only after both lists are loaded, so addTicket calls above still follow the
            // pre-sync event rule.
            synced = true;
        }

        // Update lastViewTime
        long lastViewTimeNew = syncResult.lastViewTime;
        // A zero value in the result means no view time was reported; the stored time is left
        // alone.
        if (lastViewTimeNew > 0L)
        {
            updateLastViewTime(lastViewTimeNew);
        }

        // Order changed
        orderChanged();

        // These activities are only performed on the first sync.
        if (!wasSynced)
        {
            // Update the users profile
            if (ProfileInitializer.isProfileEmpty(this.briroto)
                    && ProfileInitializer.shouldInitProfile(this.briroto))
            {
                GUserProfile profile = HalFactory.createUserProfile(this.briroto.getContextHolder().getContext());
                if (profile.fetch())
                {
                    new ProfileInitializer().initProfile(this.briroto, profile.getName(), null, profile.getAvatar());
                }
            }

            // Invite expiry and the ticket-sent flag are settled once, after the first merged list
            // is known.
            ticketState.expireInvites(tickets);

            // Update the ticket sent flag
            if (0 == tickets.size())
            {
                // With no tickets at all, the ticket-sent flag is cleared, so needsHistorySync may
                // skip later server syncs.
                config.setTicketSent(false);
            }
            else if (anyActive(false, true))
            {
                ticketProtocol.refreshInvites();
            }

            briroto.getServerPost().rememberEvents(32);
        }

        // We have synchronized
        briroto.eventsOccurred(briroto, 1, 134217728, null);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void updateState(long currentTime)
    {
        // Interate over all tickets and have each update their state
        int length = tickets.size();
        // Iterates in sorted order: deleted tickets sort after live ones, so reaching one ends the
        // pass.
        for (int ii = 0; ii < length; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(ii);

            // If ticket is deleted, no reason to still be processing, everything else
            // is in the past
            if (64 == ticket.getState())
            {
                break;
            }

            // Update the tickets state and ensure that the state machine is in the
            // correct state. Otherwise it should be broken, so log it.
            ticket.updateState(currentTime);
            // A ticket past its expiry that still reports state 16 after updating means the state
            // machine did not advance.
            if ((ticket.getExpireTime() < currentTime) && (16 == ticket.getState()))
            {
                Debug.log(4, "[HistoryManager.updateState] Invalid ticket state");
            }
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public void refresh()
    {
        // If we don't have a briroto then we can't do anything
        if (null == briroto)
        {
            return;
        }
        Debug.log(1, "[HistoryManager.refresh]");

        // While siblings are being shared, the refresh is skipped.
        if (briroto.isSharingSiblings())
        {
            Debug.log(1, "[HistoryManager.refresh] cancelled: Active ticket");
            return;
        }

        if (!needsHistorySync())
        {
            Debug.log(1, "[HistoryManager.refresh] cancelled: No need to sync history");
            return;
        }

        ticketProtocol.refreshInvites(true);
    }

    /* GXoAManagerPrivate */
    @Override
    public void triggerXoAUpdate()
    {
        if (null == xoaUpdater)
        {
            return;
        }

        xoaUpdater.triggerXoAUpdate();
    }

    /* GXoAManager */
    @Override
    public void setXoAListener(GXoAListener l)
    {
        if (null == xoaUpdater)
        {
            return;
        }

        xoaUpdater.setXoAListener(l);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void setActive(boolean active)
    {
        ticketState.saveUnlessPaused(active, tickets);

        // Notify the tickets
        Enumeration<GTicket> e = tickets.elements();
        while (e.hasMoreElements())
        {
            GTicketPrivate ticket = (GTicketPrivate)e.nextElement();
            ticket.setActive(active);
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public void setExpirationMode(int mode)
    {
        // The mode can only be set before the first sync; values other than 0 and 1 are ignored.
        if ((null == briroto) || synced)
        {
            return;
        }

        switch (mode)
        {
            case 0:
            case 1:
                expirationMode = mode;
                break;
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public void enableCancellationTimer(boolean enable)
    {
        cancellationTimerEnabled = enable;
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean isCancellationTimerEnabled()
    {
        return cancellationTimerEnabled;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void setCancellationTimeout(int timeout)
    {
        cancellationTimeout = timeout;
    }

    /* GHistoryManagerPrivate */
    @Override
    public int getCancellationTimeout()
    {
        return cancellationTimeout;
    }

    /* GHistoryManagerPrivate */
    @Override
    public int getExpirationMode()
    {
        return expirationMode;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void setLastViewTime(long lastViewTime)
    {
        // Only moves forward; an older or equal time leaves lastViewTime and watchingUntil as they
        // are.
        if (lastViewTime > this.lastViewTime)
        {
            updateLastViewTime(lastViewTime);
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public long getLastViewTime()
    {
        return lastViewTime;
    }

    /* GHistoryManager */
    @Override
    public GArray<GTicket> getTickets()
    {
        // Returns the live internal list, not a copy; callers see later changes and reordering.
        return tickets;
    }

    /* GHistoryManager */
    @Override
    public boolean anyActive(boolean others)
    {
        return anyActive(others, true);
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean anyActive(boolean others, boolean visible)
    {
        long currentTime = correctedTime.getTime();

        int ticketCount = tickets.size();
        for (int ii = 0; ii < ticketCount; ++ii)
        {
            // Every ticket is checked, since the first one may not meet the criteria.
            GTicket ticket = tickets.elementAt(ii);
            if (isActive(ticket, currentTime))
            {
                // We have an active ticket. Now for which ones of them meet the criteria
                // to know if there is something actually sharing
                if ((others || ticket.isMine()) && (!visible || ticket.isVisible()))
                {
                    return true;
                }
            }
        }

        // Falls back to the stored location expiry, so sharing can count as active even with no
        // qualifying ticket.
        return (ticketState._locExpireTime > currentTime);
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean isSomeoneWatching()
    {
        return (correctedTime.getTime() < watchingUntil);
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean isActive(GTicket ticket, long currentTime)
    {
        // Is the ticket expired or deleted, or out of bounds?
        if (0 == expirationMode)
        {
            // Mode 0 decides by expiry time alone; mode 1 decides by the state bits 0x12 alone.
            if (ticket.getExpireTime() <= currentTime)
            {
                // Expired, no more
                return false;
            }
        }
        else
        {
            if (0 == (ticket.getState() & 0x12))
            {
                // Not active, no more
                return false;
            }
        }

        // Looks valid
        return true;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void simulateAddedEvents(GEventListener listener)
    {
        // Used when pre-sync events were off: late listeners get added-events for live tickets
        // once, after the sync.
        if (synced && !preSyncEventsEnabled && (null != briroto))
        {
            int ticketCount = tickets.size();
            for (int ii = 0; ii < ticketCount; ++ii)
            {
                // If this ticket hasn't come alive yet, everything after this will
                // not either, so we are finished
                GTicket ticket = tickets.elementAt(ii);
                // The sort puts live tickets first, so the first non-live ticket ends the replay.
                if (0 == (ticket.getState() & 0x12))
                {
                    break;
                }

                // Alive, send event
                listener.eventsOccurred(briroto, 1, 32768, ticket);
            }
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean sendTicket(GTicket ticket)
    {
        // Only a new ticket can be sent: it has no ID yet and is not already in the list.
        if (null == ticket ||
            !Helpers.isEmpty(ticket.getId()) ||
            tickets.contains(ticket))
        {
            return false;
        }

        // Apply the implementation's brand
        String brand = this.briroto.getBrand();
        if (!Helpers.isEmpty(brand))
        {
            GArray<GInvite> invites = ticket.getInvites();
            int length = invites.length();
            for (int ii = 0; ii < length; ++ii)
            {
                invites.at(ii).applyBrand(brand);
            }
        }

        // Make sure to set the start time to now with minimum duration
        GTicketPrivate ticketPriv = (GTicketPrivate)ticket;
        long now = correctedTime.getTime();
        ticketPriv.setStartTime(now);
        long duration = ticketPriv.getDurationRaw();
        // The duration is at least 10000 ms, so a zero duration still gives now + 10 s as the
        // expiry.
        if (duration < 10000L)
        {
            duration = 10000L;
        }
        ticketPriv.setExpireTime(now + duration, true);
        // The state is set before addTicket, so the comparator and isActive already treat the
        // ticket as live.
        ticketPriv.setState(2);
        addTicket(ticketPriv);

        // Start sharing locations
        GLocationManagerPrivate locationManagerPrivate = (GLocationManagerPrivate)(briroto.getLocationManager());
        locationManagerPrivate.startStopLocation(briroto.isSharing());

        // Create the ticket
        TicketCreateJob job = new TicketCreateJob(briroto, ticketPriv);
        serverPost.invokeEndpoint(job, true);
        if (cancellationTimerEnabled)
        {
            // Schedules the create job to be cancelled after cancellationTimeout if it has not
            // finished.
            serverPost.cancelEndpoint(job, cancellationTimeout);
        }

        // Set the ticket sent flag
        config.setTicketSent(true);

        return true;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void sendTicketPhase2(GTicketPrivate ticket, long duration, GHashtable<Long, GHashtable<String, GDataRow>> privateAppsData)
    {
        // The duration is reapplied through modify only when the caller's value differs from the
        // stored raw one.
        if ( ticket.getDurationRaw() != duration )
        {
            ticket.modify(duration, null, null);
        }

        // Append the ticket's properties
        GPrimitive events = new Primitive(1);
        long startTime = ticket.getStartTime();

        String message = ticket.getMessage();
        if (!Helpers.isEmpty(message))
        {
            events.put(ticketProtocol.prepareMessageProperty(startTime, message));
        }

        GPlace destination = ticket.getDestination();
        if (null != destination)
        {
            events.put(ticketProtocol.preparePlaceProperty(startTime, destination));
        }

        long eta = ticket.getEtaRaw();
        if (0L != eta)
        {
            events.put(ticketProtocol.prepareEtaProperty(startTime, ticket.getEtaTs(), eta));
        }

        GTrack route = ticket.getRoute();
        if (null != route)
        {
            events.put(ticketProtocol.prepareRouteProperty(startTime, route));
        }

        GTravelMode travelMode = ticket.getTravelMode();
        if (null != travelMode)
        {
            events.put(ticketProtocol.prepareTravelModeProperty(startTime, travelMode));
        }

        // Add in custom data
        Enumeration<Long> appIdIterator = privateAppsData.keys();
        while (appIdIterator.hasMoreElements())
        {
            long appId = appIdIterator.nextElement();
            Hashtable<String, GDataRow> appData = privateAppsData.get(appId);

            Enumeration<String> propNameIterator = appData.keys();
            while (propNameIterator.hasMoreElements())
            {
                String propName = propNameIterator.nextElement();
                GDataRow prop = appData.get(propName);

                DataRowImpl propCopy = new DataRowImpl(startTime, prop.getPartnerId(), prop.getName(), prop.getValue());
                ticket.setPropertyData(propCopy);

                // The visibility property of app 0 goes through setVisibility, not as a plain
                // appended property.
                if (0L == appId && Helpers.safeEquals(propName, Helpers.staticString("visibility")))
                {
                    ticketProtocol.setVisibility(ticket, prop.getValue());
                }
                else
                {
                    events.put(ticketProtocol.prepareProperty(startTime, appId, propName, prop.getValue()));
                }
            }
        }

        // Create the event
        if (events.size() > 0)
        {
            TicketAppendJob job = new TicketAppendJob(briroto, ticket.getId(), events);
            serverPost.invokeEndpoint(job, false);
        }

        // If there are no ourUpdate settings, then we should automatically
        // send locations. For providers, we wait until we get the invite
        // information before we decide to start locations.
        String providerId = ticket.getProviderId();
        GPrimitive providerData = ticket.getProviderData();
        // When provider ID and data are both set, location start waits for the ownership reply;
        // otherwise locations start now.
        if ((null != providerId) && (null != providerData))
        {
            TicketOwnershipRequest request = new TicketOwnershipRequest(briroto, ticket, providerId, providerData);
            serverPost.invokeEndpoint(request, true);
        }
        else
        {
            // Add quick ticket to the tracker so that we only track locations
            // for the lifetime of the ticket
            if (TicketLocationTracker.QUICK_TRACK_TIMEOUT >= ticket.getDuration())
            {
                locationTracker.addTicket(ticket);
            }
            else
            {
                // Start posting locations if necessary based on the new ticket
                GLocationManagerPrivate locationManagerPrivate = (GLocationManagerPrivate)(briroto.getLocationManager());
                locationManagerPrivate.restartProvider();
            }

            ticketProtocol.refreshInvites();
        }

        // Add all of the invites
        GArray<GInvite> invites = ticket.getInvites();
        int inviteCount = invites.length();
        for (int ii = 0; ii < inviteCount; ++ii)
        {
            GInvitePrivate invite = (GInvitePrivate)invites.at(ii);
            ticketProtocol.addInvite(ticket, invite);
        }

        // Indexed again here because the ticket had no ID when it was added; the server has now
        // assigned one.
        indexById(ticket);
        ticket.eventsOccurred(briroto, 4, 1, ticket);
    }

    /* GHistoryManagerPrivate */
    @Override
    public boolean canSend(GInvite invite)
    {
        if (null == briroto || null == invite)
        {
            return false;
        }

        // Verify that this invite type is ok for the current OS
        boolean ok = false;
        switch (invite.getType())
        {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 9:
            {
                ok = true;
                break;
            }
            case 8:
            {
                String os = Platform.getOsName();
                // Invite type 8 is allowed only when the platform reports "android" or "ios".
                if( os.equals("android") ||
                        os.equals("ios") )
                {
                    ok = true;
                }
                break;
            }
            case 4:
            case 5:
            case 10:
            {
                ok = briroto.getLinkedAccountsManager().canSend(invite);
                break;
            }
            case 11:
            {
                ok = this.briroto.getApplicationsManager().canSend(invite);
                break;
            }
            default:
            {
                ok = false;
                break;
            }
        }

        return ok;
    }

    /* GHistoryManagerPrivate */
    @Override
    public void addTicket(GTicketPrivate ticket)
    {
        addTicketInternal(ticket, true);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        // Detached from XoA and the monitor before removal from the list and indexes; the
        // removed-event is raised last.
        xoaUpdater.removeTicket(ticket);
        ticketMonitor.unwatchTicket(ticket);
        ticket.setBriroto(null, null);

        tickets.removeElement(ticket);
        unindexById(ticket);
        unindexInvites(ticket);
        briroto.eventsOccurred(briroto, 1, 65536, ticket);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void inviteCreated(GTicket ticket, GInvite invite)
    {
        indexInvite(ticket, invite);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void inviteRemoved(GTicket ticket, GInvite invite)
    {
        unindexInvite(invite);
    }

    /* GHistoryManagerPrivate */
    @Override
    public GTicket findTicketByInviteCode(String code)
    {
        String codeClean = TicketCode.cleanupInviteCode(code);
        // The code is cleaned before lookup; a code that cleanup rejects gives null.
        return ((null != codeClean) ? lookupByInviteCode(codeClean) : null);
    }

    /* GHistoryManagerPrivate */
    @Override
    public GTicket findTicketByTicketId(String id)
    {
        if (Helpers.isEmpty(id))
        {
            return null;
        }

        return findTicketById(id);
    }

    /* GHistoryManagerPrivate */
    @Override
    public void completeTicket(GTicketPrivate ticket)
    {
        // While a partial location upload is running, the ID is parked here and completePending
        // finishes it later.
        if (serverPost.areLocationsPartiallyUploaded())
        {
            // If there's any partial upload in progress, queue up this ticket to process once it's finished.
            pendingTicketIds.addElement(ticket.getId());

            Debug.log(1, "[HistoryManager.completeTicket] Still uploading locations...");
        }
        else if (ticket.getTrack().length() == 0)
        {
            Debug.log(1, "[HistoryManager.completeTicket] Waiting for location before completing ticket");
        }
        else
        {
            // Queue up a complete event
            ticketProtocol.appendCompleted(ticket);
            Debug.log(1, "[HistoryManager.completeTicket] \"completed\" event was queued up");
        }
    }

    /* GHistoryManagerPrivate */
    @Override
    public void completePending()
    {
        // Complete all tickets that were queued up to be completed pending a location upload
        int size = pendingTicketIds.size();
        for (int ii = 0; ii < size; ++ii)
        {
            String ticketId = pendingTicketIds.elementAt(ii);
            GTicketPrivate ticket = (GTicketPrivate) findTicketById(ticketId);
            // Tickets that were removed or already completed in the meantime are skipped.
            if (null != ticket && !ticket.isCompleted())
            {
                ticketProtocol.appendCompleted(ticket);
            }
        }

        pendingTicketIds.removeAllElements();
    }

    /* GHistoryManagerPrivate */
    @Override
    public void orderChanged()
    {
        if (orderPending)
        {
            return;
        }

        // Before the first sync nothing is sorted; once synced, the sort runs right away and the
        // order-changed event follows.
        orderPending = synced;

        // The list order can be affected by the expiration time of tickets, so sort them here
        if (orderPending)
        {
            if (null != briroto)
            {
                sortTickets();
                briroto.eventsOccurred(this.briroto, 1, 262144, null);
            }
        }
    }

    /* Private methods */

    private boolean needsHistorySync()
    {
        if (config.shouldForceRefresh())
        {
            return true;
        }

        // With linked accounts, history is pulled whenever sibling tickets are allowed, even if no
        // ticket was ever sent.
        if (config.areAccountsLinked())
        {
            // The only situation to pull down tickets from a pin that isn't
            // active is if we support sibling tickets
            if (briroto.areSiblingTicketsAllowed())
            {
                return true;
            }
        }
        else
        {
            // If we have no sent a ticket before, then we have no data
            // to sync
            return config.hasTicketBeenSent();
        }

        return config.hasTicketBeenSent();
    }

    private void requestHistory(boolean full)
    {
        // The notification center is asked to skip a sync of type 2 while this request is in
        // flight.
        briroto.getNotificationCenter().skipSync(2);

        // If this is a full request, go as far back as possible
        long start;
        if (full)
        {
            long lookback = briroto.getHistoryLookback();
            start = ticketState._latestExpireTime;
            // Without a stored expiry, the start goes back by the lookback; a lookback of -1
            // leaves the start at 0, which means no limit.
            if ((0L == start) && (-1L != lookback))
            {
                start = correctedTime.getTime() - lookback;
            }
        }
        else
        {
            // Sync back a max of 4 hours
            start = correctedTime.getTime() - 14400000L;
            // For example, with the clock at 20:00 and the latest expiry at 14:00, the start is
            // 14:00, so the gap since the newest known ticket is covered too.
            if (start > latestExpireTime)
            {
                start = latestExpireTime;
            }
        }

        // Forcibly refresh required Notice?
        boolean forceRefresh = (briroto.getConfigPrivate().shouldForceRefresh() || full);

        // Make the request
        TicketsEndpoint endpoint = new TicketsEndpoint(briroto, forceRefresh, start);
        serverPost.invokeEndpoint(endpoint, false, true);
    }

    /**
     * Indexes, wires up and watches the ticket before orderChanged, so the sort and events see a
     * ticket that is fully registered.
     */
    private void addTicketInternal(GTicketPrivate ticket, boolean fromAlert)
    {
        // Add the ticket to our list
        tickets.addElement(ticket);
        indexById(ticket);
        indexInvites(ticket);

        // Allow any implementation the opportunity to customize this ticket
        ticket.setBriroto(briroto, Helpers.wrapThis(this));

        // Let XoA track the ticket
        xoaUpdater.addTicket(ticket);

        // Monitor the ticket for completion
        ticketMonitor.watchTicket(ticket);

        // Significant changes to a ticket's state should result in a list order change.
        // This includes adding a ticket or a ticket's state changing, such as expiring.
        orderChanged();

        if (fromAlert)
        {
            // Only report additions once synced, unless pre-sync events are enabled.
            if (synced || preSyncEventsEnabled)
            {
                briroto.eventsOccurred(briroto, 1, 32768, ticket);
            }
        }
    }

    private GTicket findTicketById(String ticketId)
    {
        return ticketsById.get(ticketId);
    }

    private void indexById(GTicketPrivate ticket)
    {
        String id = ticket.getId();
        if ( null != id )
        {
            ticketsById.put(id, ticket);
        }
    }

    private void unindexById(GTicketPrivate ticket)
    {
        String id = ticket.getId();
        if ( null != id )
        {
            ticketsById.remove(id);
        }
    }

    private GTicket lookupByInviteCode(String linkid)
    {
        return ticketsByInviteCode.get(linkid);
    }

    private void indexInvites(GTicketPrivate ticket)
    {
        GArray<GInvite> invites = ticket.getInvites();
        int length = invites.length();
        for (int ii = 0; ii < length; ++ii)
        {
            indexInvite(ticket, invites.at(ii));
        }
    }

    private void indexInvite(GTicket parent, GInvite child)
    {
        String code = child.getCode();
        if (null != code)
        {
            // Each invite code maps to its parent ticket; a later ticket with the same code
            // replaces the earlier entry.
            ticketsByInviteCode.put(code, parent);
        }
    }

    private void unindexInvites(GTicketPrivate ticket)
    {
        GArray<GInvite> invites = ticket.getInvites();
        int length = invites.length();
        for (int ii = 0; ii < length; ++ii)
        {
            unindexInvite(invites.at(ii));
        }
    }

    private void unindexInvite(GInvite child)
    {
        String code = child.getCode();
        if (null != code)
        {
            ticketsByInviteCode.remove(code);
        }
    }

    private void updateLastViewTime(long newLastViewTime)
    {
        lastViewTime = newLastViewTime;
        watchingUntil = lastViewTime + config.getPostRatePeriod() ;
    }

    private void startConfigListener()
    {
        xoaUpdater = new XoaManager();
        xoaUpdater.start(briroto);
        ((GConfigPrivate) briroto.getConfig()).addListener(xoaUpdater);
    }

    private void stopConfigListener()
    {
        ((GConfigPrivate) briroto.getConfig()).removeListener(xoaUpdater);
        xoaUpdater.stop();
        xoaUpdater = null;
    }

    private void scheduleSync()
    {
        briroto.getHandler().post(new SyncRunnable(this.briroto));
    }

    private void persistLatestExpire()
    {
        // After sorting, element 0 holds the newest expiry of the top group, and that value is
        // what gets persisted.
        long expireTime = (tickets.size() > 0) ? tickets.elementAt(0).getExpireTime() : 0L;
        persistLatestExpireTime(expireTime);
    }

    private void persistLatestExpireTime(long latestExpireTime)
    {
        this.latestExpireTime = latestExpireTime;
        preferences.putLong(Helpers.staticString(FIELD_LATEST_EXPIRE_TIME), this.latestExpireTime);
    }

    private void sortTickets()
    {
        if (!orderPending)
        {
            return;
        }
        orderPending = false;

        tickets.sort(ticketComparator);
        persistLatestExpire();
    }

    private static class SyncRunnable implements Runnable
    {
        private GBrirotoPrivate briroto;

        public SyncRunnable(GBrirotoPrivate briroto)
        {
            this.briroto = briroto;
        }

        @Override
        public void run()
        {
            // If we've stopped this then we are done
            if (!briroto.isStarted())
            {
                // The runnable is posted to the handler, so the instance may have stopped before
                // it runs.
                return;
            }

            // Nothing to sync so just alert
            GHistoryManagerPrivate privateMgr = (GHistoryManagerPrivate)briroto.getHistoryManager();
            // An empty result marks the manager synced with only the persisted tickets.
            privateMgr.syncedWithServer(new InternalStructs.SyncResult(), false);

            // Make sure that we attempt to send any events that we've already recorded.
            briroto.getServerPost().sendEvents();
        }
    }

    // Manages delivering locations for tickets for the duration of their lifetimes only.
    private static class TicketLocationTracker implements GEventListener
    {
        private static final long QUICK_TRACK_TIMEOUT = 60000;

        private GBrirotoPrivate briroto;

        // We store the tickets we're working on
        private GVector<GTicketPrivate> tickets;

        public TicketLocationTracker(GBrirotoPrivate briroto)
        {
            this.briroto = briroto;
            tickets = new GVector<GTicketPrivate>();
        }

        public void stop()
        {
            // Only a tracker that holds tickets registered a listener, so only that case is torn
            // down.
            if (null != briroto && null != tickets && tickets.size() > 0)
            {
                briroto.removeListener(Helpers.wrapThis(this));
                briroto.getLocationManager().stopLocation(false);
                tickets.removeAllElements();
            }
        }

        public void addTicket(GTicketPrivate ticket)
        {
            if (null == briroto)
            {
                return;
            }

            tickets.addElement(ticket);
            // The listener and location start are hooked up only for the first ticket.
            if (1 == tickets.size())
            {
                // Start listening for location updates
                briroto.addListener(Helpers.wrapThis(this));
                briroto.getLocationManager().startLocation();
            }
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
        {
            // When we get a location update, we send it for the ticket
            if (1 == type && (0x100 & events) != 0)
            {
                if (uploadLocations())
                {
                    stop();
                }
            }
        }

        private boolean uploadLocations()
        {
            GLocation location = briroto.getUserManager().getSelf().getLocation();

            if (null == location || !briroto.getConfig().isSharingLocation())
            {
                return false;
            }

            // Each ticket gets its own copy of the location, stamped with its start time, and is
            // then marked completed.
            for (GTicketPrivate ticket : tickets)
            {
                // Create a copy for the ticket, but make sure the time is the same as the ticket's start time
                GLocationPrivate copy = (GLocationPrivate)location.clone();
                copy.setTime(ticket.getStartTime());
                GLinkedList<GLocation> locations = new GLinkedList<GLocation>();
                locations.addLast(copy);
                briroto.getServerPost().invokeEndpoint(new AppendLocationRequest(briroto, ticket, locations), false);
                briroto.getTicketProtocol().appendCompleted(ticket);
            }

            // Send it immediately
            briroto.getServerPost().doPost();

            return true;
        }
    }

    private static class TicketComparator implements TicketOrder
    {
        @Override
        public int compare(GTicket lhs, GTicket rhs)
        {
            // Tickets in an active state come first
            boolean lhsOk = (0 != (lhs.getState() & 0x12));
            boolean rhsOk = (0 != (rhs.getState() & 0x12));
            if (lhsOk != rhsOk)
            {
                return (lhsOk ? -1 : 1);
            }

            if (lhsOk)
            {
                // Then it comes down to outgoing (mine), and visible 
                boolean lhsMine = lhs.isMine();
                boolean rhsMine = rhs.isMine();
                if (lhsMine != rhsMine)
                {
                    return (lhsMine ? -1 : 1);
                }

                boolean lhsVisible = lhs.isVisible();
                boolean rhsVisible = rhs.isVisible();
                if (lhsVisible != rhsVisible)
                {
                    return (lhsVisible ? -1 : 1);
                }
            }

            // Then it's all about the expire time
            int result = 0;
            long lhsExpire = lhs.getExpireTime();
            long rhsExpire = rhs.getExpireTime();
            if (lhsExpire > rhsExpire)
            {
                // Later expiry sorts first, for example 15:00 before 14:00.
                result = -1;
            }
            else if (lhsExpire < rhsExpire)
            {
                result = 1;
            }

            return result;
        }
    }

    // Local typedef
    private interface TicketOrder extends Comparator<GTicket> {}

    /* Fields */

    private static final String FIELD_LATEST_EXPIRE_TIME = "latest_expire_time_v2";
}
