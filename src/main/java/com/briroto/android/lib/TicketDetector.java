package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

public class TicketDetector implements GTicketDetector
{
    public TicketDetector(GBrirotoPrivate briroto, GPrimitive primitive, String id, String key)
    {
        //  Remember....
        this.briroto = briroto;
        this.primitive = primitive;
        inviteCode = id;
        inviteKey = key;

        //  Init...
        tickets = new GVector<GTicket>();
    }

    ///////////////////////////////////////////////
    // GTICKETDETECTOR INTERFACE METHODS
    ///////////////////////////////////////////////

    /**
     *  React to a new event.
     *
     *  @param briroto      Ref to BrirotoModule
     *  @param type         The type of event that occurred
     *  @param inst         Instance specific info about the event
     *  @param data         Additional event data
     */
    public void eventsOccurred(GBriroto briroto, int type, int inst, Object data)
    {
        //  Manager events...
        if (1 == type)
        {
            // Bit checks follow this order, so an instance that sets several bits handles only the
            // first match.
            if (0 != (inst & 0x20))
            {
                // Asks the history manager to replay its events to this detector.
                briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
            }
            else if (0 != (inst & 0x8000))
            {
                handleTicket((GTicket)data);
            }
            else if (0 != (inst & 0x10000))
            {
                untrackTicket((GTicket)data);
            }
        }

        //  Events on a tracked ticket....
        if (4 == type)
        {
            if (0 != (inst & 1))
            {
                finishTicket((GTicket)data);
            }
            else if (0 != (inst & 2))
            {
                untrackTicket((GTicket)data);
            }
        }
    }

    /**
     *  Hand off this Ticket to the external service.
     *
     *  @param  ticket  Ticket to be handed off
     */
    public void handoffCore(GTicketPrivate ticket)
    {
        //  Handoff...
        Debug.log(1, "[ProviderTicketDetector.handoffCore]");
        HandoffRetryTask handoff = new HandoffRetryTask(briroto, ticket, inviteCode, primitive, inviteKey);
        // Posts the handoff to the server post queue; the task receives the invite code, primitive
        // and key.
        briroto.getServerPost().invokeEndpoint(handoff, true);
    }

    /**
     *  Start up.
     */
    public void start()
    {
        // The local shadows the field of the same name; this iterates over the history manager's
        // tickets, not the tracked ones.
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        for (int ii=0, length=tickets.length(); ii<length; ii++)
        {
            GTicket ticket = tickets.at(ii);
            handleTicket(ticket);
        }
    }

    /**
     *  Stop.
     */
    public void stop()
    {
        //  Remove all tickets...
        while (0 < tickets.size())
        {
            GTicket dt = tickets.elementAt(0);
            untrackTicket(dt);
        }
    }

    ///////////////////////////////////////////////
    // INTERNAL METHODS
    ///////////////////////////////////////////////

    /**
     *  Listen to this object.
     *
     *  @param ticket Ticket to listen to
     */
    private void trackTicket(GTicket ticket)
    {
        // No duplicate check; a ticket handled twice before it has an ID is added twice.
        tickets.addElement(ticket);
        ticket.addListener(Helpers.wrapThis(this));
    }

    /**
     *  Stop listening to this object.
     *
     *  @param ticket Ticket to remove
     */
    private void untrackTicket(GTicket ticket)
    {
        tickets.removeElement(ticket);
        // Pairs with addListener in trackTicket; the detector is removed through the same wrapper
        // it was added with.
        ticket.removeListener(Helpers.wrapThis(this));
    }

    /**
     *  Handle this Ticket.
     *
     *  @param  ticket  Ticket to deal with
     */
    private void handleTicket(GTicket ticket)
    {
        //  Only care about active tickets...
        GTicketPrivate t = (GTicketPrivate)ticket;
        // Inactive tickets are neither tracked nor handed off.
        if (!t.isActive())
            return;

        //  Does this Ticket have an ID yet?
        if (null == t.getId())
        {
            //  No, so keep track of it until it does...
            trackTicket(t);
        }
        else
        {
            //  Yes, so hand it off now...
            handoffCore(t);
        }
    }

    /**
     *  Handle a Ticket that has completed.
     *
     *  @param  ticket  Ticket to handoff
     */
    private void finishTicket(GTicket ticket)
    {
        //  Send it...
        handoffCore((GTicketPrivate)ticket);

        //  Remove listener...
        untrackTicket(ticket);
    }

    ///////////////////////////////////////////////
    // INSTANCE MEMBERS
    ///////////////////////////////////////////////

    /** Pointer to parent BrirotoModule */
    protected GBrirotoPrivate briroto;

    /** The entity this detector manages Glympses for */
    protected GPrimitive primitive;

    /** The Vector of tickets that need IDs still */
    private GVector<GTicket> tickets;

    /** Invite code to start handoff listening **/
    private String inviteCode;

    private String inviteKey;
}
