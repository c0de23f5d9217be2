package com.briroto.android.glympseexpress;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.util.ListenerList;

import java.util.Hashtable;

/**
 * Owns the app's Briroto object: creates and starts it, sends the tickets that the user shares and
 * tells its listeners how they progress. The server address and the key are string resources.
 */
public class BrirotoManager implements GEventListener, GTimerExpressView.TimeProvider
{
    //=========================================================================
    //
    // Interfaces
    //
    //=========================================================================

    public interface BrirotoManagerListener
    {
        void ticketExpired(GTicket ticket);
        void inviteBeingCreated(GInvite invite, GTicket ticket, Recipient recipient);
        void inviteCreated(GInvite invite, GTicket ticket, Recipient recipient);
        void syncedWithServer();
    }

    //=========================================================================
    //
    // Member Variables
    //
    //=========================================================================

    private GBriroto _briroto;
    /**
     * Number of started screens; it keeps counting while no Briroto object exists.
     */
    private int _startCount;
    private ListenerList<BrirotoManagerListener> _listeners = new ListenerList<BrirotoManagerListener>();

    /**
     * Tickets sent but whose invite is not created yet, with the invite and its recipient.
     */
    private Hashtable<GTicket, Object[]> _ticketsBeingCreated = new Hashtable<GTicket, Object[]>();

    //=========================================================================
    //
    // Implementation
    //
    //=========================================================================

    /**
     * Creates and starts the Briroto object; a second call while it runs does nothing.
     */
    public void start()
    {
        if (null != _briroto)
        {
            return;
        }
        App app = App.instance();
        _briroto = BrirotoFactory.createBriroto(app, app.getString(R.string.briroto_base_url),
                app.getString(R.string.briroto_api_key));
        // Listening starts before start(), so no event raised while starting is missed.
        _briroto.addListener(this);
        _briroto.start();
    }

    public void stop()
    {
        if (null == _briroto)
        {
            return;
        }
        // Unsubscribed before stop(), so events raised while stopping do not reach this manager.
        _briroto.removeListener(this);
        _briroto.stop();
        _briroto = null;
        // Pending tickets are dropped with the object; no inviteCreated follows for them.
        _ticketsBeingCreated.clear();
    }

    public GBriroto getBriroto()
    {
        return _briroto;
    }

    public boolean isSyncedWithServer()
    {
        // False while not started.
        return (null != _briroto) && _briroto.getHistoryManager().isSynced();
    }

    public boolean isCreatingTicket()
    {
        // True from an accepted sendTicket until the invite is created, sent or fails, or stop()
        // runs.
        return !_ticketsBeingCreated.isEmpty();
    }

    /**
     * Sends a new ticket of the given duration (in milliseconds) with one invite for the recipient.
     */
    public void createTicket(int duration, Recipient recipient)
    {
        // Requires start() first, since _briroto is used without a null check.
        GTicket ticket = BrirotoFactory.createTicket(duration, null, null);
        GInvite invite = recipient.createInvite();
        ticket.addInvite(invite);
        // Listener and pending entry go in before sendTicket, so an event raised during the send
        // already finds the ticket pending.
        ticket.addListener(this);
        _ticketsBeingCreated.put(ticket, new Object[] { invite, recipient });
        // On a refused send both are undone and listeners hear nothing.
        if (!_briroto.sendTicket(ticket))
        {
            ticket.removeListener(this);
            _ticketsBeingCreated.remove(ticket);
            return;
        }
        // Listeners hear about the invite only once the send has been accepted.
        for (BrirotoManagerListener listener : _listeners.getImmutableList())
        {
            listener.inviteBeingCreated(invite, ticket, recipient);
        }
    }

    public void ticketExpired(GTicket ticket)
    {
        for (BrirotoManagerListener listener : _listeners.getImmutableList())
        {
            listener.ticketExpired(ticket);
        }
    }

    /**
     * Counts the started screens; the Briroto object is active while at least one is started.
     */
    public void updateStartCount(boolean started)
    {
        // Two screens started and one stopped leave 1, so the object stays active.
        _startCount += (started ? 1 : -1);
        if (null != _briroto)
        {
            _briroto.setActive(_startCount > 0);
        }
    }

    public void addListener(BrirotoManagerListener listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(BrirotoManagerListener listener)
    {
        _listeners.remove(listener);
    }

    //=========================================================================
    //
    // GTimerExpressView.TimeProvider
    //
    //=========================================================================

    @Override
    public long getTime()
    {
        // Before start() or after stop() this falls back to the device clock.
        return (null != _briroto) ? _briroto.getTime() : System.currentTimeMillis();
    }

    //=========================================================================
    //
    // GEventListener
    //
    //=========================================================================

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        if (BrirotoEvents.LISTENER_PLATFORM == type)
        {
            // code is a bit set; other platform bits are ignored here.
            if (0 != (code & BrirotoEvents.PLATFORM_TICKET_SYNC_COMPLETED))
            {
                for (BrirotoManagerListener listener : _listeners.getImmutableList())
                {
                    listener.syncedWithServer();
                }
            }
        }
        else if ((BrirotoEvents.LISTENER_TICKET == type) && (extra instanceof GTicket))
        {
            GTicket ticket = (GTicket) extra;
            Object[] pending = _ticketsBeingCreated.get(ticket);
            // Tickets not sent through createTicket, or already finished, are ignored.
            if (null == pending)
            {
                return;
            }
            // pending holds { invite, recipient }, in the order createTicket stored them.
            GInvite invite = (GInvite) pending[0];
            Recipient recipient = (Recipient) pending[1];
            if (0 != (code & (BrirotoEvents.TICKET_INVITE_CREATED | BrirotoEvents.TICKET_INVITE_SENT)))
            {
                // Cleared before the callbacks, so isCreatingTicket inside inviteCreated no longer
                // counts this ticket.
                _ticketsBeingCreated.remove(ticket);
                ticket.removeListener(this);
                // Created but not sent: the SDK can't deliver it, so the recipient sends it by its
                // own means. Sent: the SDK or the server delivered it already.
                if (0 != (code & BrirotoEvents.TICKET_INVITE_CREATED))
                {
                    recipient.sendInvite(invite);
                }
                for (BrirotoManagerListener listener : _listeners.getImmutableList())
                {
                    listener.inviteCreated(invite, ticket, recipient);
                }
            }
            else if (0 != (code & (BrirotoEvents.TICKET_INVITE_FAILED | BrirotoEvents.TICKET_FAILED)))
            {
                // A failed ticket leaves the pending set silently; no listener callback reports
                // it.
                _ticketsBeingCreated.remove(ticket);
                ticket.removeListener(this);
            }
        }
    }
}
