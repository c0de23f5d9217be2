/*
 * Holds one ticket's state, times, invites, message, destination, eta, route, owner and partner
 * properties, and keeps them in step with a Briroto object and its ticket protocol. Edit methods
 * such as modify, clear and appendData check the watching, ownership and state rules and change
 * local fields. When attached with a server id, they then forward the change through
 * m_ticketProtocol and fire events through the sink and the Briroto object. updateState compares
 * the two expire times with now, and setState guards transitions and drives the expire timer. An
 * expired ticket with an id completes 120,000 ms after expiry. setBriroto attaches or detaches;
 * merge folds in another copy; encode and decode persist.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GComparable;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * m_class holds a state value from the table in stateToString, and each state there is its own
 * bit, so masks can test several states at once: m_forbiddenStates is 992 = 32 + 64 + 128 + 256 +
 * 512, and 0x32 is 50 = 2 + 16 + 32 (adding, active, expiring).
 */
class TicketImpl implements GTicketPrivate
{
    //  Public Constructor.

    public TicketImpl(boolean bWatching)
    {
        // Watched tickets are not edited locally: modify, extend, clear, addInvite, deleteInvite,
        // deleteTicket, setVisibility, updateEta, updateTravelMode and appendData all return early
        // for them, and they skip state and timer updates.
        m_bWatching = bWatching;

        // A new ticket counts as the local user's own and as standalone until setMine,
        // setStandalone or decode says otherwise.
        m_bMine = true;
        m_bStandalone = true;

        // State "none".
        m_class = 1;
        m_vecInvites = new GVector<GInvite>();

        // Zero start and expire times mean unknown: updateState returns false while m_expireTime
        // is 0, and getDuration falls back to m_duration when either time is 0.
        m_startTime = 0;
        m_expireTime = 0;
        m_lastExpireTime = 0;
        m_duration = 0;

        m_track = new LocationTrack();

        // An eta of 0 means none, and getEta returns it unchanged instead of counting it down.
        m_eta = 0;
        m_etaTs = 0;

        m_bCompleted = false;
        m_next = 0;

        // The outer table is keyed by partner id and the inner one by row name; partner 0 holds
        // the "visibility" row written by setVisibility.
        m_htProperties = new GHashtable<Long, GHashtable<String, GDataRow>>();

        // Default post period in ms, used until setBriroto reads the configured one.
        m_postRatePeriod = 120000;
        // With m_watchingUntil at 0, isSomeoneWatching stays false until updateWatchingState runs.
        m_watchingUntil = 0;
        m_watchingNow = false;
        // With 992, modify, extend, setVisibility and updateTravelMode refuse tickets that are
        // expiring, expired, deleting, deleted or failed to create. None, adding, invalid, active
        // and cancelled pass.
        m_forbiddenStates = 992;

        // The listener and context methods of this class delegate to this sink, which also
        // delivers the ticket-level events.
        m_sink = new CommonSink(Helpers.staticString("Ticket"));

        // Can change only before attachment and before any id or code exists; see
        // setRequestNoReply.
        m_bRequestNoReply = false;
    }

    //  Public Static Methods.

    public static String stateToString(int cls)
    {
        // Only single state values have names; combined masks and any other value map to
        // "unknown". For example, 48 (active plus expiring) returns "unknown".
        switch (cls)
        {
            case 1:                     return Helpers.staticString("none");
            case 2:                     return Helpers.staticString("adding");
            case 4:                     return Helpers.staticString("invalid");
            case 16:                    return Helpers.staticString("active");
            case 32:                    return Helpers.staticString("expiring");
            case 64:                    return Helpers.staticString("expired");
            case 128:                   return Helpers.staticString("deleting");
            case 256:                   return Helpers.staticString("deleted");
            case 512:                   return Helpers.staticString("failed_to_create");
            case 1024:                  return Helpers.staticString("cancelled");
            default:                    break;
        }
        return Helpers.staticString("unknown");
    }

    public static int stringToState(String strState)
    {
        // Empty input means none (1).
        if (Helpers.isEmpty(strState))
        {
            return 1;
        }

        // Matching ignores case after toLowerCase, so "Active" gives 16.
        strState = strState.toLowerCase();

        if (strState.equals("adding"))
        {
            return 2;
        }

        if (strState.equals("invalid"))
        {
            return 4;
        }

        if (strState.equals("active"))
        {
            return 16;
        }

        if (strState.equals("expiring"))
        {
            return 32;
        }

        if (strState.equals("expired"))
        {
            return 64;
        }

        if (strState.equals("deleting"))
        {
            return 128;
        }

        if (strState.equals("deleted"))
        {
            return 256;
        }

        if (strState.equals("failed_to_create"))
        {
            return 512;
        }

        if (strState.equals("cancelled"))
        {
            return 1024;
        }

        // Names not listed, including "none" and "unknown", map to 1.
        return 1;
    }

    //  Private Helpers.

    private long getTime()
    {
        // Uses the Briroto clock when attached and the process clock from Concurrent otherwise;
        // only isCompleted and updateEta(long) go through this helper.
        GBriroto briroto = m_briroto;
        return (briroto != null) ? briroto.getTime() : Concurrent.getTime();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int stateFlags, int eventFlags, Object extra)
    {
        // Every call in this class passes 4 as stateFlags, and the source handed to the sink is
        // the value Helpers.wrapThis returns for this ticket.
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, stateFlags, eventFlags, extra);
    }

    private void fireEvents(int eventFlags)
    {
        // Notifies both the ticket listeners and the Briroto object through fireTicketEvents, so
        // m_briroto must be set; setCompleted and setState call this only after their null checks.
        fireTicketEvents(Helpers.wrapThis(this), eventFlags);
    }

    /**
     * Ignored after detaching. setBriroto(null) cancels the timer, but a run already dispatched
     * may still arrive.
     */
    private void onCompletionTimer()
    {
        if (m_briroto == null)
        {
            return;
        }

        setCompleted();
        m_completionTimer = null;
    }

    @Override
    public boolean updateWatchingState()
    {
        // Find the most recent view time.
        long maxTime = 0;
        // With no invites maxTime stays 0, so m_watchingUntil becomes just the post period and any
        // corrected time past that period means nobody is watching.
        int size = m_vecInvites.size();
        for (int ii = 0; ii < size; ++ii)
        {
            GInvite invite = m_vecInvites.elementAt(ii);
            long time = invite.getLastViewTime();
            if (time > maxTime)
            {
                maxTime = time;
            }
        }

        // Viewers count as watching until one post period after their last view.
        m_watchingUntil = maxTime + m_postRatePeriod;

        // Now, are they watching us.
        boolean bWasWatching = m_watchingNow;
        // For example, a last view at 1,000,000 ms with a 120,000 ms period gives m_watchingUntil
        // 1,120,000, and a corrected time of 1,100,000 makes m_watchingNow true. m_correctedTime
        // is set by setBriroto, and only for non-watched tickets.
        m_watchingNow = (m_correctedTime.getTime() < m_watchingUntil);

        // Did anything change?
        return (bWasWatching != m_watchingNow);
    }

    private void initiateCompletion(boolean bExpired, long now)
    {
        // Read once; setActive and setState call this only while attached.
        GBrirotoPrivate briroto = m_briroto;

        // A pending completion timer means this already ran, so repeated calls from
        // setActive(true) or expiry do not stack timers.
        if (m_completionTimer != null)
        {
            return;
        }

        // Only expired tickets that have a server id and are not yet complete qualify.
        if ((m_id != null) && (64 == m_class) && !m_bCompleted)
        {
            // Completion waits 120,000 ms past the expire time. For example, an expire time of
            // 10,000 with now at 50,000 gives a delay of 80,000. With now at 200,000 the delay is
            // negative, and the ticket completes at once.
            long delay = (m_expireTime + 120000) - now;
            if (delay > 0)
            {
                // Only the expiry path (bExpired true, from setState) hands an own, non-watched
                // ticket to the history manager; the setActive path only reschedules.
                if (bExpired && !m_bWatching && m_bMine)
                {
                    GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)briroto.getHistoryManager();
                    historyManager.completeTicket(Helpers.wrapThis(this));
                    Debug.log(1,"[Ticket.initiateCompletion] Completion initiated");
                }
                // When the Briroto object is inactive, no timer is set. setActive(true) calls this
                // again later to reschedule.
                if (briroto.isActive())
                {
                    m_completionTimer = new CompletionTimer(Helpers.wrapThis(this));
                    briroto.getHandler().postDelayed(m_completionTimer, delay);
                    Debug.log(1,"[Ticket.initiateCompletion] Timer scheduled");
                }
            }
            else
            {
                // Already past the grace window, so completion happens now, and the history
                // manager is not called on this branch.
                setCompleted();
            }
        }
    }

    @Override
    public void setCompleted()
    {
        // Later calls do nothing, including the events and save.
        if (m_bCompleted)
        {
            return;
        }

        // The flag is set even when detached, so a detached ticket is marked complete with no
        // event; encode writes it as "cmpl".
        m_bCompleted = true;

        GBrirotoPrivate briroto = m_briroto;
        if (briroto == null)
        {
            return;
        }

        // Stops any pending completion run, since the ticket is now complete.
        cancelCompletionTimer(briroto);

        fireEvents(67108864);

        // save persists only watched tickets.
        save();

        Debug.log(1,"[Ticket.setCompleted] Ticket completed: " + Helpers.safeStr(m_id));
    }

    public void notifyOrderChanged()
    {
        // Let the parent know that the list order has changed.
        GBriroto briroto = m_briroto;
        // Nothing is sent before the Briroto object has started or when no parent is set.
        if (briroto != null && briroto.isStarted())
        {
            GTicketParent parent = m_parent;
            if (parent != null)
            {
                parent.orderChanged();
            }
        }
    }

    /**
     * Posted by postOrderChanged; it keeps the ticket it was given and calls notifyOrderChanged
     * when the handler runs it.
     */
    private static class OrderChangedTask implements Runnable
    {
        public OrderChangedTask(TicketImpl ticket)
        {
            m_ticket = ticket;
        }

        @Override
        public void run()
        {
            m_ticket.notifyOrderChanged();
        }

        private TicketImpl  m_ticket;
    }

    private void postOrderChanged()
    {
        // Notify the parent from a posted runnable.
        m_briroto.getHandler().post(new OrderChangedTask(Helpers.wrapThis(this)));
    }

    private void updateTimers(boolean bResume, boolean bChanged)
    {
        // In background mode 2 the expire timer is left untouched, whether resuming or pausing.
        if (2 == Concurrent.getBackgroundMode())
        {
            return;
        }

        if (bResume)
        {
            // When bChanged is true, setState has already restarted or cancelled the expire timer,
            // so only an unchanged adding, active or expiring state needs a restart here.
            if (!bChanged && ((m_class & 0x32) != 0))
            {
                startExpireTimer(m_briroto.getTime());
            }
        }
        else
        {
            // Pausing only cancels; setActive(true) later recomputes the state and restarts the
            // timer.
            cancelExpireTimer(m_briroto);
        }
    }


    private void cancelExpireTimer(GBrirotoPrivate briroto)
    {
        // The Briroto object is passed in because on detach m_briroto is already null and the
        // runnable must be cancelled on the old handler.
        if (m_expireTimer != null)
        {
            Debug.log(1,"[Ticket.cancelExpireTimer] Cancelled");
            briroto.getHandler().cancel(m_expireTimer);
            m_expireTimer = null;
        }
    }


    private void cancelCompletionTimer(GBrirotoPrivate briroto)
    {
        if (m_completionTimer != null)
        {
            Debug.log(1,"[Ticket.cancelCompletionTimer] Cancelled");
            briroto.getHandler().cancel(m_completionTimer);
            m_completionTimer = null;
        }
    }

    /**
     * Posted on the Briroto handler by initiateCompletion; it forwards to onCompletionTimer on the
     * ticket it was given.
     */
    private class CompletionTimer implements Runnable
    {
        public CompletionTimer(TicketImpl ticketImpl)
        {
            m_ticketImpl = ticketImpl;
        }

        @Override
        public void run()
        {
            Debug.log(1,"[Ticket.CompletionTimer.run] Fired");
            m_ticketImpl.onCompletionTimer();
        }

        private TicketImpl  m_ticketImpl;
    }

    /**
     * Posted by startExpireTimer; when run it calls onExpireTimer, which recomputes the state.
     */
    private class ExpireTimer implements Runnable
    {
        public ExpireTimer(TicketImpl ticketImpl)
        {
            m_ticketImpl = ticketImpl;
        }

        @Override
        public void run()
        {
            Debug.log(1,"[Ticket.ExpireTimer.run] Fired");
            m_ticketImpl.onExpireTimer();
        }

        private TicketImpl  m_ticketImpl;
    }

    private void save()
    {
        // Only watched tickets are saved here, through the user manager; own tickets are not
        // persisted by this method.
        if (m_bWatching)
        {
            ((GUserManagerPrivate)m_briroto.getUserManager()).save();
        }
    }

    private void startExpireTimer(long now)
    {
        // Any earlier run is cancelled, so at most one expire runnable from this ticket is queued.
        if (m_expireTimer != null)
        {
            m_briroto.getHandler().cancel(m_expireTimer);
        }
        // The new runnable is stored even when the Briroto object is inactive and nothing gets
        // posted; setActive(true) later reaches startExpireTimer again through updateState or
        // updateTimers.
        m_expireTimer = new ExpireTimer(Helpers.wrapThis(this));

        if (!m_briroto.isActive())
        {
            return;
        }

        // The target is the earlier of the two expire times that is not yet past, or now + 50 when
        // both are past. For example, now 1,000, m_expireTime 5,000 and m_lastExpireTime 3,000
        // give a target of 3,000.
        long expireTime = m_expireTime;
        if (expireTime < now)
        {
            expireTime = m_lastExpireTime;
            if (expireTime < now)
            {
                expireTime = now + 50;
            }
        }
        else
        {
            long lastExpireTime = m_lastExpireTime;
            if ((lastExpireTime >= now) && (m_expireTime >= lastExpireTime))
            {
                expireTime = lastExpireTime;
            }
        }

        // A 250 ms margin puts the run after the target. In the example above this is 3,000 -
        // 1,000 + 250 = 2,250 ms; with both times past the delay is 300 ms.
        long delay = expireTime - now + 50 + 200;
        m_briroto.getHandler().postDelayed(m_expireTimer, delay);
        Debug.log(1,"[Ticket.startExpireTimer] Scheduling timer:" + Helpers.toString(delay));
    }

    protected void onExpireTimer()
    {
        // Cleared first, because this run is over and startExpireTimer, reached through
        // updateState below, then starts from an empty slot.
        m_expireTimer = null;

        GBrirotoPrivate briroto = m_briroto;
        if (briroto != null)
        {
            // This run reads the corrected clock, while the other state callers pass
            // briroto.getTime(). An early run only logs, and updateState still decides by
            // comparing the stored times with now.
            long now = briroto.getCorrectedTime().getTime();
            if (now < m_expireTime)
            {
                Debug.log(4,"[Ticket.completeExpireTimer] Timer has fired prematurely");
            }
            updateState(now);
        }
    }

    /**
     * Requires m_owner and m_briroto; setBriroto and setOwner check both before calling.
     */
    private void attachOwnerIcon()
    {
        ((GImagePrivate)m_owner.getIcon()).attachCache(m_briroto.getImageCache());
    }

    //  GTicket Methods.

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long ticket, Object context)
    {
        m_sink.associateContext(ticket, context);
    }

    @Override
    public void clearContext(long ticket)
    {
        m_sink.clearContext(ticket);
    }

    @Override
    public boolean modify(long duration, String message, GPlace destination)
    {
        if (m_bWatching)
        {
            return false;
        }

        // Tickets in a forbidden state (see m_forbiddenStates) cannot be modified.
        if (0 != (m_forbiddenStates & m_class))
        {
            return false;
        }

        int flags = 0;

        // -1 keeps the duration, other negative values are rejected, and 0 expires the ticket.
        if (-1 != duration)
        {
            if (duration < 0)
            {
                return false;
            }
            // Change bits are 0x10 for duration, 0x20 for message and 0x40 for destination, and
            // they become the eventFlags below. For example, modify(600000, "hi", null) gives
            // 0x30.
            flags |= 0x10;
            m_duration = duration;
        }

        // An empty message leaves the old one in place; clear(true, false) is the way to remove
        // it.
        if (!Helpers.isEmpty(message))
        {
            flags |= 0x20;
            m_message = message;
        }

        if (destination != null)
        {
            flags |= 0x40;
            setDestination(destination);
        }

        // The fields above change even when detached; the clamp, expire time, server calls and
        // events below need an attached ticket.
        GBrirotoPrivate briroto = m_briroto;
        if (briroto == null)
        {
            return true;
        }

        GTicketPrivate ticket = Helpers.wrapThis(this);

        if (-1 != duration)
        {
            if (0 == duration)
            {
                logTruncatedEvent(ticket);
            }
            // The duration is capped by the configured maximum, and the new expire time counts
            // from now, not from the start time. For example, 600,000 at time 1,000,000 gives
            // 1,600,000.
            m_duration = Math.min(m_duration, briroto.getConfig().getMaximumTicketDuration());
            long expireTime = briroto.getTime() + m_duration;
            // bDuration false only records the time in m_lastExpireTime, and m_expireTime keeps
            // its value until a later setExpireTime(…, true), as merge and decode make. For
            // example, expire() at now 1,000 with m_expireTime 5,000 gives the pair 1,000 and
            // 5,000, so updateState sets expiring (32).
            setExpireTime(expireTime, false);
        }

        // With eta mode 2, a new destination resets eta and route without events of their own, so
        // both are flagged here (0x100 eta, 0x200 route, as in updateEta).
        if ((destination != null) && (2 == briroto.getEtaMode()))
        {
            // Eta and route depend on the destination
            flags |= 0x300;
            setEta(0, 0);
            setRoute(null);
        }

        // Without a server id the change stays local.
        if (!Helpers.isEmpty(m_id))
        {
            if (0 == duration)
            {
                // Expire ticket
                m_ticketProtocol.expireTicket(ticket);
            }
            else if (-1 != duration)
            {
                // Re-post with new duration
                m_ticketProtocol.updateTicket(ticket);
            }

            // Update any message/destination changes
            m_ticketProtocol.updateTicket(ticket, message, destination);
        }

        if (flags != 0)
        {
            //  Fire the appropriate events.
            eventsOccurred(briroto, 4, flags, ticket);
            // Briroto listeners get 131072 with the ticket as extra, as in clear, merge and
            // fireTicketEvents for non-watched tickets.
            briroto.eventsOccurred(briroto, 1, 131072, ticket);
        }

        return true;
    }

    @Override
    public boolean expire()
    {
        // Duration 0 takes modify's expire path: a truncation diagnostic, a pending expire time of
        // now and expireTicket on the server.
        return modify(0, null, null);
    }

    @Override
    public boolean extend(long add)
    {
        //  Early out if we are not currently allowed to modify the ticket.
        if (m_bWatching || (0 != (m_forbiddenStates & m_class)) || (add <= 0))
        {
            return false;
        }

        long duration = 0;
        // Picks the base duration that modify then counts from now; without a start time the
        // stored duration is used as is.
        if (0 == m_startTime)
        {
            //  No start time recorded, use the stored duration.
            duration = m_duration;
        }
        else if (null == m_id)
        {
            //  No server id yet, use the time remaining.
            GBriroto briroto = m_briroto;
            if (null == briroto)
            {
                return false;
            }

            // With no server id the base is the time left. For example, expire 61,000 at now
            // 31,000 gives 30,000.
            long now = briroto.getTime();
            long expireTime = m_expireTime;
            duration = expireTime - now;
        }
        else
        {
            //  We have a server ticket.  If the stored duration matches start
            //  to expire time, use the time remaining instead.
            long expireTime = m_expireTime;
            long startTime = m_startTime;
            duration = m_duration;
            long calculatedDuration = (expireTime - startTime);
            // When the stored duration still equals expire minus start, the time left is the base.
            // Otherwise the stored duration is used, for example one that modify changed.
            if (duration == calculatedDuration)
            {
                GBriroto briroto = m_briroto;
                if (null == briroto)
                {
                    return false;
                }

                long now = briroto.getTime();
                duration = expireTime - now;
            }
        }

        //  Add in the number of milliseconds to extend and update the ticket.
        long durationNew = duration + add;
        return modify(durationNew, null, null);
    }

    @Override
    public String generateUri()
    {
        // m_source is set only through setSource and is null until then.
        return UrlGenerator.generateUri(Helpers.wrapThis(this), m_source);
    }

    @Override
    public String getCode()
    {
        return m_code;
    }

    @Override
    public Object getContext(long ticket)
    {
        return m_sink.getContext(ticket);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    @Override
    public GPlace getDestination()
    {
        return m_destination;
    }

    @Override
    public long getDuration()
    {
        // If we have start and expire times, use them
        if (0 != m_startTime && 0 != m_expireTime)
        {
            return m_expireTime - m_startTime;
        }

        return m_duration;
    }

    @Override
    public long getDurationRaw()
    {
        return m_duration;
    }

    @Override
    public long getEta()
    {
        GBriroto briroto = m_briroto;
        long eta = m_eta;

        // Counts the eta down from its timestamp. For example, eta 600,000 set at 1,000,000 and
        // read at 1,120,000 gives 480,000; the result goes below zero once that much time has
        // passed.
        if (briroto != null && 0 != eta)
        {
            long now = briroto.getTime();
            long elapsed = now - m_etaTs;
            eta = eta - elapsed;
        }

        return eta;
    }

    @Override
    public long getEtaRaw()
    {
        return m_eta;
    }

    @Override
    public long getEtaTs()
    {
        return m_etaTs;
    }

    @Override
    public long getExpireTime()
    {
        return m_expireTime;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public GArray<GInvite> getInvites()
    {
        return m_vecInvites;
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public GAppProfile getOwner()
    {
        return m_owner;
    }

    @Override
    public long getStartTime()
    {
        return m_startTime;
    }

    @Override
    public String getMessage()
    {
        return m_message;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public int getState()
    {
        return m_class;
    }

    @Override
    public GTrack getRoute()
    {
        return m_route;
    }

    @Override
    public GRegion getXoaRegion()
    {
        return m_xoaRegion;
    }

    @Override
    public GUser getUser()
    {
        GBriroto briroto = m_briroto;
        if (briroto == null)
        {
            return null;
        }

        // Tickets held by the history manager belong to the local user.
        if (m_parent == (GTicketParent)briroto.getHistoryManager())
        {
            return m_briroto.getUserManager().getSelf();
        }

        // Any other parent is returned cast to GUser, and a null parent gives null.
        return (GUser)m_parent;
    }

    @Override
    public GPrimitive getVisibility()
    {
        // Visibility is partner 0's "visibility" row; its value's clone is returned, or null when
        // no row exists.
        GPrimitive vis = getProperty(0, Helpers.staticString("visibility"));
        if (vis != null)
        {
            return vis.clone();
        }
        return null;
    }

    @Override
    public boolean hasContext(long ticket)
    {
        return m_sink.hasContext(ticket);
    }

    @Override
    public boolean isActive()
    {
        // 0x12 is 18 = 2 + 16, so adding or active tickets count, and only when they are the local
        // user's own.
        return ((m_class & 0x12) != 0) && m_bMine;
    }

    @Override
    public boolean isCompleted()
    {
        if (m_bCompleted)
        {
            return true;
        }
        // Without the flag, only an expired ticket more than 120,000 ms past its expire time
        // counts as complete. For example, with expire 10,000, a read at 130,000 gives false and
        // one at 130,001 gives true.
        if ((64 != m_class) || (m_expireTime + 120000 >= getTime()))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isCompletedRaw()
    {
        return m_bCompleted;
    }

    @Override
    public boolean isEqual(GCommon common)
    {
        // If the other object is null then return false.
        TicketImpl that = (TicketImpl)common;
        // Only message, destination and invites are compared; ids, times, state and properties are
        // ignored.
        if (that == null)
        {
            return false;
        }

        // If this is the same object then it must be equal.
        if (Helpers.wrapThis(this) == common)
        {
            return true;
        }

        // Determine if message has changed.
        if (!Helpers.safeEquals(m_message, that.m_message))
        {
            return false;
        }

        // Compare destinations.
        if (m_destination != null)
        {
            if (!m_destination.isEqual(that.m_destination))
            {
                return false;
            }
        }
        else if (that.m_destination != null)
        {
            return false;
        }

        // Determine if list of invites has changed.
        int countThis = m_vecInvites.size();
        int countThat = that.m_vecInvites.size();
        if (countThis != countThat)
        {
            return false;
        }

        // Walk through both lists & see if there are differences.
        boolean bMatch = true;
        // Each invite here must equal some invite there, so order does not matter.
        for (int ii = 0; ii < countThis; ++ii)
        {
            GInvite inviteThis = m_vecInvites.elementAt(ii);
            bMatch = false;
            for (int jj = 0; jj < countThat; ++jj)
            {
                GInvite inviteThat = that.m_vecInvites.elementAt(jj);
                if (inviteThis.isEqual(inviteThat))
                {
                    bMatch = true;
                    break;
                }
            }

            if (bMatch == false)
            {
                break;
            }
        }

        return bMatch;
    }

    @Override
    public boolean isMine()
    {
        return m_bMine;
    }

    @Override
    public boolean isSibling()
    {
        return !m_bMine;
    }

    @Override
    public boolean isStandalone()
    {
        return m_bStandalone;
    }

    @Override
    public boolean isWatching()
    {
        return m_bWatching;
    }

    @Override
    public boolean isSomeoneWatching() {
        // Without a corrected clock now is 0, so the result is true only when m_watchingUntil is
        // positive.
        long now = m_correctedTime != null ? m_correctedTime.getTime() : 0 ;
        return (now < m_watchingUntil);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    @Override
    public boolean addInvite(GInvite invite)
    {
        // Only own, non-watched, unexpired tickets take new invites.
        if (m_bWatching || !m_bMine || (64 == m_class) || invite == null)
        {
            return false;
        }

        if (!canAddInvite(invite))
        {
            return false;
        }

        // The invite joins the list even when detached; branding and the server post happen only
        // if the ticket is attached at this call.
        addInviteCore(invite);

        GBrirotoPrivate briroto = m_briroto;
        if (briroto == null)
        {
            return true;
        }

        // Apply briroto app brand.
        GInvitePrivate invitePriv = (GInvitePrivate)invite;
        invitePriv.applyBrand(briroto.getBrand());

        // Before a server id exists the invite stays local.
        if (!Helpers.isEmpty(m_id))
        {
            m_ticketProtocol.addInvite(Helpers.wrapThis(this), invitePriv);
        }
        return true;
    }

    /**
     * An invite is refused if it is already in this list or already attached to a Briroto object.
     * Types 4, 5, 9 and 10 allow one each. Types 8 and 11 share a single slot, where 8 needs an
     * address and 11 a subtype. Type 6 has no limit. Any other type needs a non-empty address not
     * already used.
     */
    @Override
    public boolean canAddInvite(GInvite invite)
    {
        // Reject duplicates and invites already attached to a Briroto object.
        if (m_vecInvites.contains(invite))
        {
            return false;
        }

        if (((GInvitePrivate)invite).getBriroto() != null)
        {
            return false;
        }

        int type = invite.getType();
        switch (type)
        {
            case 4:
            case 5:
            case 9:
            case 10:
                // Only one invite of each of these types is allowed.
                if (findInviteByType(type) != null)
                {
                    return false;
                }
                break;

            case 6:
                break;

            case 8:
            case 11:
                // Only one invite of either of these types is allowed.
                if ((findInviteByType(11) != null) || (findInviteByType(8) != null))
                {
                    return false;
                }
                if ((8 == type) && Helpers.isEmpty(invite.getAddress()))
                {
                    return false;
                }
                if ((11 == type) && Helpers.isEmpty(invite.getSubtype()))
                {
                    return false;
                }
                break;

            default:
                {
                    // Other invites need a unique address.
                    String address = invite.getAddress();
                    if (Helpers.isEmpty(address) || (findInviteByAddress(address) != null))
                    {
                        return false;
                    }
                    break;
                }
        }

        return true;
    }

    @Override
    public void addInviteCore(GInvite invite)
    {
        ((GInvitePrivate)invite).setBriroto(m_briroto);
        m_vecInvites.addElement(invite);
    }

    @Override
    public void decode(GPrimitive primitive)
    {
        // Load persistables.
        m_id = primitive.getString(Helpers.staticString("id"));

        // Optional invite code.
        String inviteCode = primitive.getString(Helpers.staticString("code"));
        // A stored invite code is cleaned and then used as both the code and the id, replacing the
        // id read above.
        if (!Helpers.isEmpty(inviteCode))
        {
            inviteCode = TicketCode.cleanupInviteCode(inviteCode);
            setCode(inviteCode);
            setId(inviteCode);
        }

        m_reference = primitive.getString(Helpers.staticString("ref"));
        m_bStandalone = primitive.getBool(Helpers.staticString("stal"));
        m_bCompleted = primitive.getBool(Helpers.staticString("cmpl"));

        long startTime = primitive.getLong(Helpers.staticString("sts"));
        long expireTime = primitive.getLong(Helpers.staticString("ets"));
        long duration = primitive.getLong(Helpers.staticString("dur"));
        int cls = (int)primitive.getLong(Helpers.staticString("st"));

        // Set the internal persistables.
        setStartTime(startTime);
        setExpireTime(expireTime,true);
        setDuration(duration);
        // A stored 0 means none (1).
        m_class = ((cls != 0) ? cls : 1);

        m_name = primitive.getString(Helpers.staticString("name"));
        m_message = primitive.getString(Helpers.staticString("msg"));

        // Load the destination.
        GPrimitive dest = primitive.get(Helpers.staticString("dst"));
        if (dest != null)
        {
            PlaceImpl place = new PlaceImpl();
            place.decode(dest);
            setDestination(place);
        }

        // Load the list of invites.
        GPrimitive recs = primitive.get(Helpers.staticString("recs"));
        if (recs != null)
        {
            int count = recs.size();
            for (int ii = 0; ii < count; ++ii)
            {
                GPrimitive rec = recs.get(ii);
                InviteImpl invite = new InviteImpl();
                invite.decode(rec);
                // addInviteCore skips canAddInvite, so every stored invite is loaded.
                addInviteCore(invite);
            }
        }

        // Load the eta parameters.
        m_eta   = primitive.getLong(Helpers.staticString("eta"));
        m_etaTs = primitive.getLong(Helpers.staticString("etaTs"));

        // Load the route.
        GPrimitive route = primitive.get(Helpers.staticString("route"));
        if (route != null)
        {
            GTrackPrivate track = new LocationTrack();
            track.decode(route);
            m_route = track;
        }

        // Load the owner.
        GPrimitive owner = primitive.get(Helpers.staticString("owner"));
        if (owner != null)
        {
            AppProfileImpl appProfile = new AppProfileImpl();
            // m_owner is set without setOwner, so no icon cache is attached here; setBriroto
            // attaches it later.
            m_owner = appProfile;
            appProfile.decode(owner);
        }

        // Load the travel mode.
        GPrimitive travelModeObj = primitive.get(Helpers.staticString("trMd"));
        if (travelModeObj != null)
        {
            TravelModeImpl travelMode = new TravelModeImpl();
            m_travelMode = travelMode;
            travelMode.decode(travelModeObj);
        }
    }

    @Override
    public boolean deleteInvite(GInvite invite)
    {
        if (m_bWatching || !m_bMine || (64 == m_class) || invite == null)
        {
            return false;
        }

        // Only invites in this ticket's list can be deleted.
        if (!m_vecInvites.contains(invite))
        {
            return false;
        }

        // Invites in these states cannot be deleted.
        int state = invite.getState();
        // States 5 and 6 are refused; states 7 and 9 are dropped locally, and the watching state
        // is rechecked (bAsk true).
        if ((5 == state) || (6 == state))
        {
            return false;
        }

        // Invites in these states are only removed locally.
        if ((7 == state) || (9 == state))
        {
            removeInvite(invite,true);
            return true;
        }

        GBrirotoPrivate briroto = m_briroto;
        // When not attached or without a server id, the invite is removed locally with no watching
        // check.
        if ((briroto == null) || Helpers.isEmpty(m_id))
        {
            // No server ticket yet, remove the local copy.
            removeInvite(invite,false);
            return true;
        }

        // Make sure we have a valid invite code.
        if (Helpers.isEmpty(invite.getCode()))
        {
            // A code is needed to name the invite to the server; the request leaves the invite in
            // the list here.
            return false;
        }

        // Tell the server to delete the invite.
        m_ticketProtocol.deleteInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);

        return true;
    }

    @Override
    public boolean deleteTicket()
    {
        if (m_bWatching)
        {
            return false;
        }

        if (m_briroto == null)
        {
            return false;
        }

        // Only server tickets that are not expiring can be deleted.
        if (!Helpers.isEmpty(m_id) && (32 != m_class))
        {
            m_ticketProtocol.deleteTicket(Helpers.wrapThis(this));
            return true;
        }

        return false;
    }

    @Override
    public boolean clear(boolean bMessage, boolean bDestination)
    {
        // Same gate as updateEta, so the eta reset below is not skipped.
        if (m_bWatching || !m_bMine || (64 == m_class))
        {
            return false;
        }

        int flags = 0;

        if (bMessage)
        {
            flags |= 0x20;
            m_message = null;
        }

        if (bDestination)
        {
            flags |= 0x40;
            // Clearing the destination also clears eta and route. When attached, updateEta fires
            // its own 0x300 events and, with an id, sends the eta update, all before clearTicket
            // below.
            setDestination(null);

            updateEta(0, 0, 0, 0, null);
        }

        // If the briroto object isn't there, only the local copy is changed.
        GBrirotoPrivate briroto = m_briroto;
        if (briroto != null)
        {
            GTicket ticket = Helpers.wrapThis(this);

            // Update the server only if we have a server-provided id
            if (!Helpers.isEmpty(m_id))
            {
                m_ticketProtocol.clearTicket(ticket, bMessage, bDestination);
            }

            // Fire events
            if (0 != flags)
            {
                eventsOccurred(briroto, 4, flags, ticket);
                m_briroto.eventsOccurred(m_briroto, 1, 131072, ticket);
            }
        }

        return true;
    }

    @Override
    public void clearProperty(long partnerId, String name)
    {
        // Retrieve the hashtable storing properties for the given partner id.
        GHashtable<String, GDataRow> ht = m_htProperties.get(partnerId);
        if (ht != null)
        {
            // Remove the data row.
            ht.remove(name);
        }
    }

    /**
     * Partner properties, m_source, the provider id and data, request settings and the region are
     * not written.
     */
    @Override
    public void encode(GPrimitive primitive, int contentMask)
    {
        // Save the persistables.

        if (!Helpers.isEmpty(m_id))
        {
            primitive.put(Helpers.staticString("id"),m_id);
        }

        if (!Helpers.isEmpty(m_code))
        {
            primitive.put(Helpers.staticString("code"),m_code);
        }

        if (!Helpers.isEmpty(m_reference))
        {
            primitive.put(Helpers.staticString("ref"),m_reference);
        }

        if (!Helpers.isEmpty(m_name))
        {
            primitive.put(Helpers.staticString("name"),m_name);
        }

        primitive.put(Helpers.staticString("stal"),m_bStandalone);

        primitive.put(Helpers.staticString("sts"),m_startTime);
        primitive.put(Helpers.staticString("ets"),m_expireTime);
        primitive.put(Helpers.staticString("dur"),m_duration);

        primitive.put(Helpers.staticString("st"),m_class);

        primitive.put(Helpers.staticString("cmpl"),m_bCompleted);

        primitive.put(Helpers.staticString("lets"),m_lastExpireTime);

        if (!Helpers.isEmpty(m_message))
        {
            primitive.put(Helpers.staticString("msg"), m_message);
        }

        if (m_destination != null)
        {
            GPersistable persistable = (GPersistable)m_destination;
            Primitive destinationPrimitive = new Primitive(2);
            persistable.encode(destinationPrimitive, contentMask);
            primitive.put(Helpers.staticString("dst"), destinationPrimitive);
        }

        // Save the invites.

        int count = m_vecInvites.length();
        if (count > 0)
        {

            GPrimitive invitesPrimitive = new Primitive(1);

            for (int ii = 0; ii < count; ++ii)
            {
                // Each invite must implement GInvitePrivate for this cast.
                GPersistable invite = (GInvitePrivate)m_vecInvites.elementAt(ii);
                Primitive invitePrimitive = new Primitive(2);
                invite.encode(invitePrimitive, contentMask);
                invitesPrimitive.put(invitePrimitive);
            }

            primitive.put(Helpers.staticString("recs"),invitesPrimitive);

        }

        // Save the eta parameters.

        primitive.put(Helpers.staticString("eta"),m_eta);
        // eta and etaTs are written even when 0.
        primitive.put(Helpers.staticString("etaTs"),m_etaTs);

        // Save the route.

        if (m_route != null)
        {
            Primitive routePrimitive = new Primitive(2);
            ((GTrackPrivate)m_route).encode(routePrimitive, contentMask);
            primitive.put(Helpers.staticString("route"), routePrimitive);
        }

        // Save the owner.

        if (m_owner != null)
        {
            Primitive ownerPrimitive = new Primitive(2);
            m_owner.encode(ownerPrimitive, contentMask);
            primitive.put(Helpers.staticString("owner"),ownerPrimitive);
        }

        // Save the Travel mode.

        if (m_travelMode != null)
        {
            Primitive travelModePrimitive = new Primitive(2);
            m_travelMode.encode(travelModePrimitive, contentMask);
            primitive.put(Helpers.staticString("trMd"),travelModePrimitive);
        }
    }

    @Override
    public GInvite findInviteByAddress(String address)
    {
        // Exact, case-sensitive match: the first invite with that address wins, and invites
        // without an address are skipped.
        if (Helpers.isEmpty(address))
        {
            return null;
        }

        int count = m_vecInvites.size();
        for (int i = 0; i < count; ++i)
        {
            GInvite invite = m_vecInvites.elementAt(i);
            String addressTemp = invite.getAddress();
            if (Helpers.isEmpty(addressTemp))
            {
                continue;
            }
            if (address.equals(addressTemp))
            {
                return invite;
            }
        }

        return null;
    }

    @Override
    public GInvite findInviteByCode(String inviteCode)
    {
        // Same rules as findInviteByAddress, applied to invite codes.
        if (Helpers.isEmpty(inviteCode))
        {
            return null;
        }

        int count = m_vecInvites.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GInvite invite = m_vecInvites.elementAt(ii);
            String thatInviteCode = invite.getCode();
            if (Helpers.isEmpty(thatInviteCode))
            {
                continue;
            }
            if (inviteCode.equals(thatInviteCode))
            {
                return invite;
            }
        }
        return null;
    }

    @Override
    public GInvite findInviteByType(int inviteType)
    {
        // Search the list of invites.
        int count = m_vecInvites.size();
        // Returns the first invite of that type, or null; canAddInvite relies on this for its
        // one-per-type rules.
        for (int ii = 0; ii < count; ++ii)
        {
            GInvite invite = m_vecInvites.elementAt(ii);
            int thatInviteType = invite.getType();
            if (thatInviteType == inviteType)
            {
                return invite;
            }
        }

        // Invite not found.
        return null;
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return m_briroto;
    }

    @Override
    public long getNext()
    {
        return m_next;
    }

    @Override
    public GTicketParent getParent()
    {
        return m_parent;
    }

    @Override
    public GMap<String, GDataRow> getPartnerData(long partnerId)
    {
        // Null when no row has been stored for that partner.
        return m_htProperties.get(partnerId);
    }

    @Override
    public Enumeration<Long> getPartnerIds()
    {
        return m_htProperties.keys();
    }

    @Override
    public GHashtable<Long, GHashtable<String, GDataRow>> getProperties()
    {
        return m_htProperties;
    }

    @Override
    public GPrimitive getProperty(long partnerId, String name)
    {
        GDataRow property = getPropertyData(partnerId,name);
        if (property == null)
        {
            return null;
        }
        return property.getValue();
    }

    @Override
    public GDataRow getPropertyData(long partnerId, String name)
    {
        GHashtable<String, GDataRow> ht = m_htProperties.get(partnerId);
        if (ht == null)
        {
            return null;
        }
        return ht.get(name);
    }

    @Override
    public GPrimitive getProviderData()
    {
        return m_providerData;
    }

    @Override
    public String getProviderId()
    {
        return m_providerId;
    }

    @Override
    public String getReference()
    {
        return m_reference;
    }

    @Override
    public String getSource()
    {
        return m_source;
    }

    @Override
    public GTravelMode getTravelMode()
    {
        return m_travelMode;
    }

    @Override
    public boolean isVisible()
    {
        GPrimitive vis = getVisibility();
        if (vis == null)
        {
            return true;
        }

        // Visible unless the stored location equals the hidden value; no visibility row and the
        // cloaked value both count as visible.
        return !Helpers.safeEquals(vis.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION()),
                BrirotoConstants.TICKET_VISIBILITY_LOCATION_HIDDEN());
    }

    /**
     * Does nothing until attached. Change bits collect into flags, and the summary ticket and
     * Briroto events fire once at the end. Data events fire earlier, inside the details block.
     */
    @Override
    public void merge(GTicketPrivate src, GBrirotoPrivate briroto, boolean bInvites, boolean bDetails)
    {
        // Early out if this ticket is not (yet) attached to a Briroto object.
        if (m_briroto == null)
        {
            return;
        }

        // Collect the change flags and fire them together at the end.
        int flags = 0;

        // Ownership and expiration.
        boolean bMine = src.isMine();
        // An ownership change sets 0x1000000, the same bit as an owner change below.
        if (bMine != m_bMine)
        {
            setMine(bMine);
            flags |= 0x1000000;
        }
        long expireTime = src.getExpireTime();
        if (expireTime != m_expireTime)
        {
            // bDuration true replaces both expire times with the source's. For an attached,
            // non-watched ticket this reruns updateState, which may fire state events before the
            // summary. An expired ticket stays expired, since setState refuses 64 to 16.
            setExpireTime(expireTime,true);
            flags |= 0x10;
        }

        // Invites.
        if (bInvites)
        {
            // Build a hashtable of our current invites.
            GHashtable<String, GInvite> htInvites = new GHashtable<String, GInvite>();
            // Invites are matched by code, and invites without a code are ignored on both sides,
            // so ours are never removed and the source's are never added.
            int countThis = m_vecInvites.size();
            for (int ii = 0; ii < countThis; ++ii)
            {
                GInvite invite = m_vecInvites.elementAt(ii);
                String inviteCode = invite.getCode();
                if (Helpers.isEmpty(inviteCode))
                {
                    continue;
                }
                htInvites.put(inviteCode, invite);
            }

            GArray<GInvite> invites = src.getInvites();

            // For each new invite...
            int countThat = invites.length();
            for (int ii = 0; ii < countThat; ++ii)
            {
                // Is there a similar invite in our list?
                GInvitePrivate inviteThat = (GInvitePrivate)invites.at(ii);
                String inviteCode = inviteThat.getCode();
                if (Helpers.isEmpty(inviteCode))
                {
                    continue;
                }
                GInvitePrivate inviteThis = (GInvitePrivate)htInvites.get(inviteCode);
                if (inviteThis == null)
                {
                    // No, this must be a brand new invite. Add it.
                    addInviteCore(inviteThat);
                }
                else
                {
                    // The invite exists in our list. Update it.
                    inviteThis.merge(briroto, inviteThat);
                    // Taken out of the table so only unmatched local invites remain for removal.
                    htInvites.remove(inviteCode);
                }
            }

            // Leftover invites that aren't in the new list must have been deleted on the server.
            Enumeration<String> keys = htInvites.keys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                GInvite value = htInvites.get(key);
                // bAsk false: the watching state is recomputed once after the loop, not per
                // invite.
                removeInvite(value,false);
            }

            // Since some invites might have been removed from the list, update the watching state.
            updateWatchingState();
            // 0x4000 (16384) is set whenever bInvites is true, even if no invite changed.
            flags |= 0x4000;
        }

        // Other stuff.
        if (bDetails)
        {
            // Update all changeable ticket parameters.
            String message = src.getMessage();
            if (!Helpers.safeEquals(m_message, message))
            {
                m_message = message;
                flags |= 0x20;
            }

            GPlace destination = src.getDestination();
            if (destination == null)
            {
                if (m_destination != null)
                {
                    // Assigned directly, with the same effect as setDestination.
                    m_destination = destination;
                    flags |= 0x40;
                }
            }
            else if (m_destination != null)
            {
                if (!destination.isEqual(m_destination))
                {
                    m_destination = destination;
                    flags |= 0x40;
                }
            }
            else
            {
                m_destination = destination;
                flags |= 0x40;
            }

            GAppProfile owner = src.getOwner();
            if (owner == null)
            {
                if (m_owner != null)
                {
                    // setOwner also attaches the icon cache for a non-null owner.
                    setOwner(owner);
                    flags |= 0x1000000;
                }
            }
            else if (m_owner != null)
            {
                if (!owner.isEqual(m_owner))
                {
                    setOwner(owner);
                    flags |= 0x1000000;
                }
            }
            else
            {
                setOwner(owner);
                flags |= 0x1000000;
            }

            // Travel mode.
            GTravelMode travelMode = src.getTravelMode();
            // A null source travel mode leaves ours in place.
            if (travelMode != null)
            {
                if (m_travelMode != null)
                {
                    if (!travelMode.isEqual(m_travelMode))
                    {
                        setTravelMode(travelMode);
                        flags |= 0x400;
                    }
                }
                else
                {
                    setTravelMode(travelMode);
                    flags |= 0x400;
                }
            }

            // Visibility.
            GComparable vis1 = getVisibility();
            GComparable vis2 = src.getVisibility();
            // Compared both ways, so a visibility present on only one side counts as a change and
            // sets bit 8; both null counts as equal.
            if ((vis1 != null && !vis1.isEqual(vis2)) ||
                (vis2 != null && !vis2.isEqual(vis1)))
            {
                flags |= 8;
            }

            // Only ever mark the local copy complete, never undo it.
            boolean bCompleted = src.isCompletedRaw();
            if ((!m_bCompleted) && (bCompleted != m_bCompleted))
            {
                setCompleted();
            }

            //  User defined properties (appended data).  Determine which changed
            //  updates need to be fired as events.
            GVector<GDataRow> vecData = new GVector<GDataRow>();
            GVector<GDataRow> vecErase = new GVector<GDataRow>();
            for (Enumeration<Long> idsEnumeration = src.getPartnerIds(); idsEnumeration.hasMoreElements(); )
            {
                long id = idsEnumeration.nextElement().longValue();
                GMap<String,GDataRow> data = src.getPartnerData(id);
                if (null == data)
                {
                    continue;
                }

                for (Enumeration<String> namesEnumeration = data.keys(); namesEnumeration.hasMoreElements(); )
                {
                    String name = namesEnumeration.nextElement();
                    GDataRow dataNew = data.get(name);
                    GDataRow dataOld = getPropertyData(id, name);
                    // A row counts as changed when we have none or its value differs; a value of
                    // type 64 marks a removal, as in appendData.
                    if ((dataOld == null) || (!dataOld.getValue().isEqual(dataNew.getValue())))
                    {
                        if (64 == dataNew.getValue().type())
                        {
                            // Removal.
                            vecErase.addElement(dataNew);
                        }
                        else
                        {
                            // Add or update.
                            vecData.addElement(dataNew);
                        }
                    }
                }
            }

            //  Take over the source's properties.
            m_htProperties = src.getProperties();

            //  Fire data events for updated and removed rows.
            GTicket ticket = Helpers.wrapThis(this);
            if (vecData.length() > 0)
            {
                DataEventImpl dataEvent = new DataEventImpl(ticket, vecData);
                // 4194304 reports added or updated rows and 8388608 removed rows, the same bits
                // appendData uses.
                eventsOccurred(m_briroto, 4, 4194304, dataEvent);
            }

            if (vecErase.length() > 0)
            {
                DataEventImpl dataEvent = new DataEventImpl(ticket, vecErase);
                eventsOccurred(m_briroto, 4, 8388608, dataEvent);
            }
        }

        if (flags != 0)
        {
            GTicket ticket = Helpers.wrapThis(this);
            eventsOccurred(m_briroto, 4, flags, ticket);
            GBrirotoPrivate current = m_briroto;
            if (current != null)
            {
                current.eventsOccurred(current, 1, 131072, ticket);
            }
        }
    }

    @Override
    public void removeAllInvites()
    {
        // Removes from the end with bAsk false, so the parent hears of each invite but the
        // watching state is not recomputed.
        while (m_vecInvites.size() > 0)
        {
            int index = m_vecInvites.size() - 1;
            GInvite invite = m_vecInvites.elementAt(index);
            removeInvite(invite,false);
        }
    }

    /**
     * The invite's Briroto link is cleared before the parent is told. The watching state is
     * recomputed only when bAsk is set.
     */
    @Override
    public void removeInvite(GInvite invite, boolean bAsk)
    {
        // Detach the invite and remove it from the list.
        ((GInvitePrivate)invite).setBriroto(null);
        m_vecInvites.removeElement(invite);

        // Notify the parent.
        GTicketParent parent = m_parent;
        if (parent != null)
        {
            parent.inviteRemoved(Helpers.wrapThis(this), invite);
        }

        // Update the watching state.
        if (bAsk && updateWatchingState())
        {
            GBrirotoPrivate briroto = m_briroto;
            if (briroto != null)
            {
                eventsOccurred(briroto, 4, 16384, Helpers.wrapThis(this));
            }
        }
    }

    /**
     * Watched tickets skip state and timer updates but still take part in completion. Must be
     * called while attached, since m_briroto is used without a null check.
     */
    @Override
    public void setActive(boolean bActive)
    {
        if (bActive)
        {
            long now = m_briroto.getTime();

            if (!m_bWatching)
            {
                // updateState runs before updateTimers, so bChanged tells updateTimers whether
                // setState already restarted the expire timer.
                boolean bChanged = updateState(now);
                updateTimers(bActive, bChanged);
            }
            // bExpired false only reschedules the completion timer that pausing cancelled; the
            // history manager is not called.
            initiateCompletion(false, now);
        }
        else
        {
            if (!m_bWatching)
            {
                updateTimers(bActive, false);
            }
            // Pausing cancels the completion timer for watched and non-watched tickets alike.
            cancelCompletionTimer(m_briroto);
        }
    }

    @Override
    public void setCode(String code)
    {
        m_code = code;
    }

    @Override
    public void setDestination(GPlace destination)
    {
        m_destination = destination;
    }

    @Override
    public void setDuration(long duration)
    {
        // do not allow value of -1.
        if (-1 == duration)
        {
            return;
        }
        if (duration < 0)
        {
            duration = 0;
        }
        m_duration = duration;
    }

    @Override
    public void setEtaTs(long etaTs)
    {
        m_etaTs = etaTs;
    }

    /**
     * Invites follow the ticket's Briroto link. Detaching cancels both timers on the old object
     * and drops the protocol. Attaching a non-watched ticket refreshes its state unless it is
     * adding, and caches the post period, corrected time and protocol, so server calls need this
     * to have run.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto, GTicketParent parent)
    {
        GBrirotoPrivate oldBriroto = m_briroto;
        m_briroto = briroto;
        m_parent = parent;

        int count = m_vecInvites.size();
        for (int ii = 0; ii < count; ++ii)
        {
            ((GInvitePrivate)m_vecInvites.elementAt(ii)).setBriroto(m_briroto);
        }

        if (m_briroto == null)
        {
            // Detached, stop any timers on the previous Briroto object.
            if (oldBriroto != null)
            {
                cancelExpireTimer(oldBriroto);
                cancelCompletionTimer(oldBriroto);
            }
            m_ticketProtocol = null;
        }
        else
        {
            if (!m_bWatching)
            {
                // A ticket with state bit 2 (adding) keeps its state; others are recomputed
                // against the Briroto clock.
                if ((m_class & 2) == 0)
                {
                    updateState(m_briroto.getTime());
                }
                // Watched tickets get no post period, corrected time or protocol here, so the
                // defaults from the constructor remain.
                m_postRatePeriod = m_briroto.getConfig().getPostRatePeriod();
                m_correctedTime = m_briroto.getCorrectedTime();
                m_ticketProtocol = m_briroto.getTicketProtocol();
            }
            if (m_owner != null)
            {
                attachOwnerIcon();
            }
        }
    }

    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    @Override
    public void setMessage(String message)
    {
        m_message = message;
    }

    @Override
    public void setMine(boolean bMine)
    {
        m_bMine = bMine;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setNext(long next)
    {
        m_next = next;
    }

    @Override
    public void setOwner(GAppProfile owner)
    {
        m_owner = owner;
        if ((m_briroto != null) && (owner != null))
        {
            attachOwnerIcon();
        }
    }

    @Override
    public void setOwnership(String providerId, GPrimitive providerData)
    {
        // Both values are required; a null in either leaves the ownership unchanged.
        if ((providerId != null) && (providerData != null))
        {
            m_providerId = providerId;
            m_providerData = providerData;
            // The handoff is sent only with an id and while attached.
            if ((m_id != null) && (m_briroto != null))
            {
                m_ticketProtocol.handoffTicket(Helpers.wrapThis(this));
            }
        }
    }

    @Override
    public void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        // The given table is used as is, and later setProperty calls write into it.
        m_htProperties = properties;
    }

    @Override
    public void setProperty(long timestamp, long partnerId, String name, GPrimitive value)
    {
        // Create the data row.
        DataRowImpl property = new DataRowImpl(timestamp,partnerId,name,value);

        // Associate the data row.
        setPropertyData(property);
    }

    @Override
    public void setPropertyData(GDataRow property)
    {
        // Retrieve the hashtable storing properties for this partner.
        Long partnerid = property.getPartnerId();
        // A missing partner table is created on first use, and a row with the same name replaces
        // the old one.
        GHashtable<String, GDataRow> ht = m_htProperties.get(partnerid);
        if (ht == null)
        {
            ht = new GHashtable<String, GDataRow>();
            m_htProperties.put(partnerid,ht);
        }

        // Store the data row under its name.
        String name = property.getName();
        ht.put(name,property);
    }

    @Override
    public void setReference(String reference)
    {
        m_reference = reference;
    }

    @Override
    public void setRoute(GTrack route)
    {
        m_route = route;
    }

    @Override
    public void setSource(String source)
    {
        m_source = source;
    }

    @Override
    public void setStandalone(boolean bStandaloneVal)
    {
        m_bStandalone = bStandaloneVal;
    }

    @Override
    public void setStartTime(long startTime)
    {
        m_startTime = startTime;

        // For example, start 1,000 with expire 61,000 gives duration 60,000; with no expire time
        // the stored duration is kept.
        if (0 != m_expireTime)
        {
            m_duration = m_expireTime - m_startTime;
        }
    }

    @Override
    public boolean setState(int nClass)
    {
        // Determine if the ticket state has changed.
        int oldClass = m_class;
        // bChanged is computed before the guards; from 32, 64 or 128, repeating the same state
        // fails its guard and returns false.
        boolean bChanged = (oldClass != nClass);

        // Early out if we are not authorized to change state from current state to new desired one.
        if (oldClass == 32)
        {
            // From expiring (32), only a value with bit 64 or 128 (0xc0) passes; from expired only
            // 128 passes, and from deleting only 256. Any other starting state accepts any value,
            // so 16 to 64 is allowed while 64 to 16 is refused.
            if (0 == (nClass & 0xc0))
            {
                return false;
            }
        }
        else if (oldClass == 64)
        {
            if (0 == (nClass & 0x80))
            {
                return false;
            }
        }
        else if (oldClass == 128)
        {
            if (0 == (nClass & 0x100))
            {
                return false;
            }
        }

        // Indicate the new state.
        m_class = nClass;

        // Early out if no state transition occurred or if our internal
        // briroto pointer is null.
        GBrirotoPrivate briroto = m_briroto;
        if ((briroto == null) || !bChanged)
        {
            return bChanged;
        }

        Debug.log(1,"[Ticket.setState] New state: " + Helpers.toString(m_class));

        // From here on the ticket is attached and its state has changed.
        long now = briroto.getTime();

        if (64 == nClass)
        {
            // The ticket has expired, notify the parent of the order change.
            postOrderChanged();

            // Non-watched tickets push any pending locations before the expiry events, when
            // posting is allowed.
            if (!m_bWatching)
            {
                // Force a post of any pending locations.
                GServerPost serverPost = briroto.getServerPost();
                if (serverPost.haveLocationsToPost() && briroto.okToPost())
                {
                    serverPost.doPost();
                }
            }

            // Fire user-defined event
            fireEvents(2);

            // If it is time to complete this ticket, then mark it as such.
            initiateCompletion(true, now);

            // save persists only watched tickets.
            save();

            Debug.log(1,"[Ticket.setState] Ticket expired: " + Helpers.safeStr(m_id));
        }
        else if (32 == nClass)
        {
            postOrderChanged();
        }

        if (!m_bWatching)
        {
            // Adjust timers as necessary.
            if ((nClass & 0x32) != 0)
            {
                // Adding, active and expiring (0x32 = 50) restart the expire timer, and every
                // other state cancels it below.
                startExpireTimer(now);
            }
            else
            {
                cancelExpireTimer(m_briroto);
            }
        }

        // Fall back indicating if any state transition occurred.
        return bChanged;
    }

    @Override
    public boolean updateState(long now)
    {
        long expireTime = m_expireTime;
        // With no expire time yet, the state is left unchanged and false is returned.
        if (0 == expireTime)
        {
            return false;
        }

        long lastExpireTime = m_lastExpireTime;
        // The times differ after setExpireTime(…, false). The earlier one ends active and the
        // later one ends expiring. For example, times 1,000 and 1,500 give active at 900, expiring
        // at 1,200 and expired at 1,600.
        if (lastExpireTime != expireTime)
        {
            // Order the two expiration times.
            if (lastExpireTime < expireTime)
            {
                long swap = expireTime;
                expireTime = lastExpireTime;
                lastExpireTime = swap;
            }
            if (now < expireTime)
            {
                return setState(16);
            }
            if (now > lastExpireTime)
            {
                return setState(64);
            }
            return setState(32);
        }

        // With equal times, now equal to the expire time still counts as active.
        if (now <= expireTime)
        {
            return setState(16);
        }
        return setState(64);
    }

    @Override
    public boolean setVisibility(String location, String context)
    {
        if (m_bWatching)
        {
            return false;
        }

        if (0 != (m_forbiddenStates & m_class))
        {
            return false;
        }

        // Validate properties provided.
        if (!Helpers.safeEquals(BrirotoConstants.TICKET_VISIBILITY_LOCATION_HIDDEN(), location) &&
            !Helpers.safeEquals(BrirotoConstants.TICKET_VISIBILITY_LOCATION_CLOAKED(), location) &&
            !Helpers.safeEquals(BrirotoConstants.TICKET_VISIBILITY_LOCATION_VISIBLE(), location))
        {
            // location must be the hidden, cloaked or visible constant, and context is not
            // checked.
            return false;
        }

        GPrimitive vis = getVisibility();
        if (vis != null)
        {
            String oldLocation = vis.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION());
            String oldContext  = vis.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_CONTEXT());
            if (Helpers.safeEquals(oldLocation, location) &&
                Helpers.safeEquals(oldContext,  context))
            {
                // When location and context match what is stored, nothing changes and false is
                // returned.
                return false;
            }
        }

        //  Update the backing property information.
        GPrimitive visNew = new Primitive(2);
        visNew.put(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION(), location);
        visNew.put(BrirotoConstants.TICKET_VISIBILITY_KEY_CONTEXT(), context);
        // Stored with the corrected time as its timestamp, or 0 when detached; a detached ticket
        // stops after this and returns true.
        setPropertyNow(0, Helpers.staticString("visibility"), visNew);

        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto)
        {
            return true;
        }

        GTicketParent parent = m_parent;
        if (parent != null)
        {
            parent.orderChanged();
        }

        // Post to the server.
        if (getId() != null)
        {
            m_ticketProtocol.setVisibility(Helpers.wrapThis(this), visNew);
        }

        // Need to manage location lifecycle.
        briroto.startStopLocation();

        //  Notify anyone listening on this ticket.
        eventsOccurred(briroto, 4, 8, Helpers.wrapThis(this));

        return true;
    }

    @Override
    public void visibilityChanged()
    {
        // Runs the parent and listener steps of setVisibility without storing a new value.
        GTicketParent parent = m_parent;
        if (parent != null)
        {
            parent.orderChanged();
        }

        GBrirotoPrivate briroto = m_briroto;
        if (briroto != null)
        {
            eventsOccurred(briroto, 4, 8, Helpers.wrapThis(this));
        }
    }

    @Override
    public void setTravelMode(GTravelMode travelMode)
    {
        m_travelMode = travelMode;
    }

    @Override
    public void setXoaRegion(GRegion region)
    {
        m_xoaRegion = region;
    }

    @Override
    public void updateEta(int etaFlag, long etaTs, long eta, int routeFlag, GTrack route)
    {
        // Same gate as clear: only own, non-watched, unexpired tickets change eta or route.
        if (m_bWatching || !m_bMine || (64 == m_class))
        {
            return;
        }

        int flags = 0;

        // Set the eta (0 removes it, positive sets it).

        if (etaFlag == 0)
        {
            // etaFlag 0 clears, a positive flag with a positive eta sets, and a negative flag
            // leaves the eta; routeFlag works the same way for the route. For example,
            // updateEta(-1, 0, 0, 1, route) sets only 0x200.
            m_eta = 0;
            m_etaTs = 0;
            flags |= 0x100;
        }
        else if ((etaFlag > 0) && (eta > 0))
        {
            m_eta = eta;
            m_etaTs = etaTs;
            flags |= 0x100;
        }

        // Set the route (0 removes it, positive sets it).

        if (routeFlag == 0)
        {
            m_route = null;
            flags |= 0x200;
        }
        else if ((routeFlag > 0) && (route != null))
        {
            m_route = route;
            flags |= 0x200;
        }

        // Skip the rest if we're not associated with a briroto object,
        GBrirotoPrivate briroto = m_briroto;
        // With no change, or when not attached, nothing is fired or sent.
        if ((briroto == null) || (flags == 0))
        {
            return;
        }

        // Fire user-defined events
        GTicket ticket = Helpers.wrapThis(this);
        fireTicketEvents(ticket, flags);

        // Update the server only if we have a server-provided id
        if (Helpers.isEmpty(m_id))
        {
            return;
        }

        // The server gets the stored values, so an eta or route left untouched is sent as it
        // stands.
        m_ticketProtocol.updateTicketEta(ticket, etaFlag, m_etaTs, m_eta, routeFlag, m_route);
    }

    @Override
    public void updateEta(long eta)
    {
        // Set or clear the eta, leave the route unchanged.
        int etaFlag = (0 == eta) ? 0 : 1;
        // A negative eta gives etaFlag 1 but fails the eta > 0 test, so nothing changes and
        // nothing fires.
        updateEta(etaFlag, getTime(), eta, -1, null);
    }

    @Override
    public void updateRoute(GTrack route)
    {
        // Leave the eta unchanged, set or clear the route.
        int routeFlag = (null != route) ? 1 : 0;
        // -1 leaves the eta alone, and a null route clears the route.
        updateEta(-1, 0, 0, routeFlag, route);
    }

    @Override
    public void updateTravelMode(GTravelMode travelMode)
    {
        // This gate uses the forbidden-state mask, where updateEta checks only for expired.
        if (m_bWatching || !m_bMine || (0 != (m_forbiddenStates & m_class)))
        {
            return;
        }

        // Set the new travel mode.
        setTravelMode(travelMode);

        // Skip the rest if we're not associated with a briroto object.
        GBrirotoPrivate briroto = m_briroto;
        // The mode is stored even when detached or without an id, but then no server call and no
        // event follow.
        if ((briroto == null) || Helpers.isEmpty(m_id))
        {
            return;
        }

        // Update the server.
        GTicketPrivate ticket = Helpers.wrapThis(this);
        m_ticketProtocol.updateTravelMode(ticket, travelMode);

        // Notify anyone listening on this ticket.
        fireTicketEvents(ticket, 0x400);
    }

    @Override
    public void setRequestScenario(String scenario)
    {
        // Accepted only before attachment and before any id or code exists.
        if ((m_briroto == null) && Helpers.isEmpty(m_id) && Helpers.isEmpty(m_code))
        {
            m_requestScenario = scenario;
        }
    }

    @Override
    public String getRequestScenario()
    {
        return m_requestScenario;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return m_requestTicket;
    }

    @Override
    public void setRequestTicket(GTicket ticket_)
    {
        // No restriction here, unlike the other request setters.
        m_requestTicket = ticket_;
    }

    @Override
    public void setRequestEndTime(long endTime)
    {
        if ((m_briroto == null) && Helpers.isEmpty(m_id) && Helpers.isEmpty(m_code))
        {
            // Writes m_expireTime directly, leaving m_lastExpireTime, the duration and the state
            // untouched.
            this.m_expireTime = endTime;
        }
    }

    @Override
    public void setRequestNoReply(boolean noReply)
    {
        // Allowed only before the ticket is attached or has an id or code.
        if ((m_briroto == null) && Helpers.isEmpty(m_id) && Helpers.isEmpty(m_code))
        {
            m_bRequestNoReply = noReply;
        }
    }

    @Override public boolean getRequestNoReply()
    {
        return m_bRequestNoReply;
    }

    @Override
    public GTrack getTrack()
    {
        return m_track;
    }


    @Override
    public GTicket clone()
    {
        // The clone is a detached, own, non-watched ticket in state none; only duration, message,
        // destination and invites carry over.
        TicketImpl ticketClone = new TicketImpl(false);
        ticketClone.m_duration = m_duration;
        ticketClone.m_message = m_message;
        if (m_destination != null)
        {
            ticketClone.m_destination = m_destination.clone();
        }

        // Clone the invites.
        int countThis = m_vecInvites.size();
        for (int ii = 0; ii < countThis; ++ii)
        {
            GInvite invite = m_vecInvites.elementAt(ii);
            // Invites go through addInvite on the clone, so canAddInvite's rules apply, and the
            // detached clone skips branding and the server.
            ticketClone.addInvite(invite.clone());
        }

        // Return the ticket clone.
        return ticketClone;
    }

    public void setPropertyNow(long partnerId, String name, GPrimitive value) {
        GBrirotoPrivate briroto = m_briroto;
        // The timestamp is the corrected time, or 0 when detached.
        long now = (briroto != null) ? briroto.getCorrectedTime().getTime() : 0;
        setProperty(now, partnerId, name, value);
    }

    @Override
    public boolean appendData(long partnerId, String name, GPrimitive value)
    {
        int flags;

        // partnerId must be 0 or more and the name non-empty, on top of the own, non-watched,
        // unexpired rule.
        if (m_bWatching || !m_bMine ||
            (64 == m_class) ||
            (partnerId < 0) ||
            Helpers.isEmpty(name) ||
            (value == null))
        {
            return false;
        }

        //  Update our local copy of the information.  If this is a null value, that
        //  implies removing the data.
        if (64 == value.type())
        {
            // A value of type 64 removes the row, and any other value adds or replaces it.
            clearProperty(partnerId, name);
            flags = 8388608;
        }
        else
        {
            setPropertyNow(partnerId, name, value);
            flags = 4194304;
        }

        // If briroto is not set then we're not attached yet
        GBriroto briroto = m_briroto;
        if (briroto == null)
        {
            return true;
        }

        // Fire user-defined event
        long timeStamp = briroto.getTime();
        // The event row is stamped with briroto.getTime(), while the stored row carries the
        // corrected time.
        GDataRow dataRowTemp = new DataRowImpl(timeStamp, partnerId, name, value);
        GVector<GDataRow> vecData = new GVector<GDataRow>();
        vecData.addElement(dataRowTemp);
        DataEventImpl dataEvent = new DataEventImpl(Helpers.wrapThis(this), vecData);
        eventsOccurred(m_briroto, 4, flags, dataEvent);

        if (Helpers.isEmpty(m_id))
        {
            // The ticket hasn't been posted yet, so don't bother
            // attempting to update server
            return true;
        }

        // Post the data update for this ticket.
        m_ticketProtocol.appendData(Helpers.wrapThis(this), partnerId, name, value);

        return true;
    }

    @Override
    public void setEta(long etaTs, long eta)
    {
        // Raw setter with no events and no server update; modify uses it to reset the eta.
        m_eta = eta;
        m_etaTs = etaTs;
    }

    @Override
    public void setExpireTime(long expireTime, boolean bDuration)
    {
        // bChanged compares against the last expire time, which is updated on each call;
        // m_expireTime changes only with bDuration.
        boolean bChanged = (m_lastExpireTime != expireTime);
        m_lastExpireTime = expireTime;
        if (bDuration)
        {
            m_expireTime = expireTime;
            if (0 != m_startTime)
            {
                m_duration = m_expireTime - m_startTime;
            }
        }

        GBrirotoPrivate briroto = m_briroto;
        if (briroto == null)
        {
            return;
        }

        GTicketParent parent = m_parent;
        // Only a confirmed expire time (bDuration) reorders the parent's list.
        if (parent != null && bDuration)
        {
            parent.orderChanged();
        }

        if (!m_bWatching)
        {
            long now = briroto.getTime();
            boolean stateChanged = updateState(now);
            // setState starts timers only on a state change, so a new time with the same state
            // restarts the expire timer here. For example, an active ticket at 5,000 given a
            // pending 8,000 stays active and gets a timer for the earlier 5,000, when it turns
            // expiring.
            if (bChanged && !stateChanged && (m_class & 0x32) != 0)
            {
                startExpireTimer(now);
            }
        }
    }

    /**
     * Watched tickets notify the Briroto with a different flag and no ticket object. Needs
     * m_briroto to be set.
     */
    private void fireTicketEvents(GTicket ticket, int flags)
    {
        //  Notify anyone listening on this ticket.
        eventsOccurred(m_briroto, 4, flags, ticket);

        if (m_bWatching)
        {
            m_briroto.eventsOccurred(m_briroto, 1, 8192, null);
        }
        else
        {
            //  Notify anyone listening to the Briroto that something changed.
            m_briroto.eventsOccurred(m_briroto, 1, 131072, ticket);
        }
    }

    private void logTruncatedEvent(GTicket ticket)
    {
        // Uses m_briroto unchecked; modify calls this only after its attachment check.
        m_briroto.getDiagnosticsManager().logEvent(ticket,Helpers.staticString("ticket"),Helpers.staticString("state"),Helpers.staticString("truncated"));
    }

    //  Private Data.

    private GBrirotoPrivate           m_briroto;
    /**
     * Told about list order and removed invites; getUser treats it as the owning user unless it is
     * the history manager.
     */
    private GTicketParent           m_parent;
    private boolean                 m_bWatching;
    private boolean                 m_bMine;
    private boolean                 m_bStandalone;
    private boolean                 m_bCompleted;
    private String                  m_id;
    private String                  m_code;
    private String                  m_reference;
    private String                  m_source;
    private String                  m_name;
    /**
     * Changed only by the constructor, decode and setState.
     */
    private int                     m_class;
    private long                    m_startTime;
    /**
     * m_expireTime is the confirmed expire time, and m_lastExpireTime is the most recent one set,
     * which can differ after modify.
     */
    private long                    m_expireTime;
    private long                    m_lastExpireTime;
    private long                    m_duration;
    private String                  m_message;
    private GPlace                  m_destination;
    private long                    m_eta;
    private long                    m_etaTs;
    private GTravelMode             m_travelMode;
    private GTrack                  m_route;
    private GAppProfile               m_owner;
    private GVector<GInvite>          m_vecInvites;
    private GTrackPrivate             m_track;
    private long                    m_next;
    /**
     * Non-null once startExpireTimer has created a runnable, until it is cancelled or has run.
     */
    private Runnable                m_expireTimer;
    /**
     * Set on attach for non-watched tickets and cleared on detach; every server call in this class
     * goes through it.
     */
    private GTicketProtocol           m_ticketProtocol;
    /**
     * Corrected time until which someone counts as watching, from updateWatchingState.
     */
    private long                    m_watchingUntil;
    private boolean                 m_watchingNow;
    /**
     * 120,000 ms from the constructor, replaced on attach for non-watched tickets.
     */
    private int                     m_postRatePeriod;
    private GHashtable<Long, GHashtable<String, GDataRow>> m_htProperties;
    /**
     * Non-null while a completion run is scheduled; initiateCompletion checks it to avoid a second
     * one.
     */
    private Runnable                m_completionTimer;
    private CommonSink              m_sink;
    private String                  m_requestScenario;
    private GTicket                 m_requestTicket;
    private String                  m_providerId;
    private GPrimitive              m_providerData;
    /**
     * Set on attach for non-watched tickets only; updateWatchingState and isSomeoneWatching read
     * it.
     */
    private GCorrectedTime            m_correctedTime;
    private int                     m_forbiddenStates;
    private boolean                 m_bRequestNoReply;
    private GRegion                 m_xoaRegion;
}
