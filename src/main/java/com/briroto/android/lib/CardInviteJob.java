/*
 * Drives a card member's invite request. start puts the card ticket on the self member, adds a
 * self invite to that ticket, and asks the service to create a separate invite ticket that carries
 * a new invite. When that ticket reports creation, InviteEventListener posts the invite's code
 * with the card ticket, and each failure path clears the member's request. listenForInviteTicket
 * waits for the user ticket whose code matches the stored invite code. sendInviteAccept posts a
 * delete request for the card ticket. stop posts a card request whose reply clears the request.
 * The nested callbacks reach the job through setTarget or an owner field and send server replies
 * back to the private handlers.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteJob
    extends CardHandler
{
    /**
     * Takes the member directly instead of reading it from a card; card is not assigned here.
     */
    public CardInviteJob(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicketPrivate request)
    {
        // Initialize
        this.briroto = briroto;
        _selfMember = member;
        _cardTicket = request;
    }

    public CardInviteJob(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate request)
    {
        // Initialize
        this.briroto = briroto;
        this.card = card;
        // The self member is read from the card and cast to the private type, so the card must
        // already have one.
        _selfMember = (GCardMemberPrivate) card.getSelfMember();
        _cardTicket = request;
    }

    public void start()
    {
        // Initialize request
        _cardTicket.setCardId(card.getId());
        // The ticket is attached to the member before any network step, so clearRequest is what
        // undoes it on the failure, decline and stop paths.
        _selfMember.setRequest(_cardTicket);

        // Start the continuation of the invite process
        requestNewTicket();
    }

    public void stop()
    {
        // A successful reply clears the member's request. An invalid_access error drops the card,
        // and any other error goes through onInviteDeclined.
        briroto.getServerPost().invokeEndpoint(new CardRequestTask(new StopRequestCallback(Helpers.wrapThis(this)), card), true, true);
    }

    public void listenForInviteTicket()
    {
        String inviteCode = _cardTicket.getInviteCode();
        // When decodeInvite returns null, no listener is registered and nothing waits for the
        // ticket.
        GEventSink eventSink = briroto.decodeInvite(inviteCode, 1);
        if (null != eventSink)
        {
            // One listener goes on both the event sink and the service object. Once it handles an
            // event, it removes itself only from the service object.
            InviteTicketListener listener = new InviteTicketListener(Helpers.wrapThis(this), inviteCode);
            eventSink.addListener(listener);
            briroto.addListener(listener);
        }
    }

    /**
     * Posts a delete request for the card ticket. A successful reply does nothing, and only an
     * invalid_access error is acted on, by dropping the card.
     */
    public void sendInviteAccept()
    {
        // Post the invite accept message to the server
        briroto.getServerPost().invokeEndpoint(new CardRequestDeleteRequest(new CardTicketCallback(Helpers.wrapThis(this)),
                card, _cardTicket), true, true);
    }

    private void requestNewTicket()
    {
        // Invite ourselves to the card ticket
        GTicket ticket = _cardTicket.getTicket();
        // A type 1 invite carrying the current user's id is added to the card ticket's own ticket.
        ticket.addInvite(BrirotoFactory.createInvite(1, null, briroto.getUserManagerPrivate().getSelf().getId()));

        // Create user invite to be completed once we have the created ticket
        _invite = BrirotoFactory.createInvite(6, null, null);
        _invite.setRequestTicket(ticket);
        // The listener is attached to the new ticket before requestTicket is called, so it is in
        // place when the create result arrives.
        _inviteTicket = BrirotoFactory.createTicket(0L, null, null);
        _inviteTicket.addListener(new InviteEventListener(Helpers.wrapThis(this)));
        _inviteTicket.addInvite(_invite);
        briroto.requestTicket(_inviteTicket);
    }

    /**
     * Copies the invite code, assigned by now, into the card ticket and posts it. The reply
     * decides whether the client-side send completes or fails.
     */
    private void submitInviteCode()
    {
        // Add code to the ticket
        _cardTicket.setInviteCode(_invite.getCode());

        // Post the invite code to the server
        CardRequestPostRequest endpoint = new CardRequestPostRequest(new InviteRequestCallback(Helpers.wrapThis(this)), card, _cardTicket);
        briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }

    /**
     * Reached when the invite ticket fails to be created: marks the send as failed and drops the
     * member's request.
     */
    private void onInviteSendFailed()
    {
        // Fail out everything
        _invite.completeClientSideSend(false);
        clearRequest();
    }

    /**
     * Reached for any server error other than invalid_access on the code post. It has the same
     * effect as a failed ticket creation.
     */
    private void onInviteSendRejected()
    {
        // Fail out everything
        _invite.completeClientSideSend(false);
        clearRequest();
    }

    /**
     * Copies the creation time from the reply into the card ticket, if the reply has one, before
     * marking the send as successful.
     */
    private void onInviteCompleted(GPrimitive resp)
    {
        // Check creation time (if any)
        CardDecoder.decodeTicketCreatedTime(_cardTicket, resp);
        _invite.completeClientSideSend(true);
    }

    /**
     * Runs only after a user ticket's code has matched the invite code. It signals the member with
     * category 24 and flag 64.
     */
    private void onTicketReceived(GTicketPrivate ticket)
    {
        // Update the card ticket and notify the caller that this request is in progress
        _cardTicket.setTicket(ticket);
        _selfMember.eventsOccurred(briroto, 24, 64, _selfMember);
    }

    private void onInviteDeclined()
    {
        // Fail out everything
        clearRequest();
    }

    /**
     * True only when the card's activity holds a member_declined_request event from this member
     * whose decoded ticket has the same invite code. An empty member id or invite code returns
     * false at once, so a request without a code never counts as declined.
     */
    private static boolean hasDeclinedInvite(GCard card, GCardMember owner, GCardTicket request)
    {
        // Grab member id
        String userId = owner.getId();
        if (Helpers.isEmpty(userId))
        {
            return false;
        }

        // Grab invite code
        String inviteCode = request.getInviteCode();
        if (Helpers.isEmpty(inviteCode))
        {
            return false;
        }

        // Run through events in card
        GArray<GCardEvent> events = card.getActivity().getEvents();
        for (int i = 0, len = events.length(); i < len; ++i)
        {
            // Check for declined requests
            GCardEvent evt = events.at(i);
            if (Helpers.safeEquals(evt.getType(), Helpers.staticString("member_declined_request"))
                    && Helpers.safeEquals(evt.getCardMemberId(), userId))
            {
                // Check if invite code matches
                GCardTicket ticket = CardDecoder.decodeCardTicket(evt.getData());
                if ((null != ticket) && Helpers.safeEquals(ticket.getInviteCode(), inviteCode))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removing the member's request is the shared end state for failure, rejection, decline and
     * stop.
     */
    private void clearRequest()
    {
        _selfMember.setRequest(null);
    }

    /**
     * No self member, or an earlier matching decline, gives false. A member with no card ticket,
     * or a card ticket with no inner ticket, gives true. Otherwise the request must be created
     * after the current ticket expires: created 2000 against expiry 1500 gives true, and equal
     * times give false.
     */
    public static boolean shouldRequestInvite(GCard card, GCardTicket request)
    {
        // Grab self member
        GCardMember selfMember = card.getSelfMember();
        if (null == selfMember)
        {
            return false;
        }

        // Check if the user has declined this invite before
        if (hasDeclinedInvite(card, selfMember, request))
        {
            return false;
        }

        // Grab tickets
        GCardTicket selfTicket = selfMember.getTicket();
        if (null == selfTicket)
        {
            return true;
        }

        GTicket ticket = selfTicket.getTicket();
        if (null == ticket)
        {
            return true;
        }

        // See if newer
        return request.getCreatedTime() > ticket.getExpireTime();
    }

    private GCardMemberPrivate _selfMember;
    /**
     * Created in requestNewTicket; its listener detaches after the first create success or
     * failure.
     */
    private GTicket _inviteTicket;
    /**
     * The invite carried by _inviteTicket; its code becomes the card ticket's invite code.
     */
    private GInvite _invite;
    private GCardTicketPrivate _cardTicket;

    /**
     * Reply to the invite code post: progress completes the send with the response body,
     * invalid_access drops the card, and any other error counts as a rejection.
     */
    private static class InviteRequestCallback
        extends CardListener<CardInviteJob>
    {
        public InviteRequestCallback(CardInviteJob h)
        {
            setTarget(h);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive result)
        {
            target.onInviteCompleted(result);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
            else
            {
                target.onInviteSendRejected();
            }
        }
    }

    /**
     * Listens for category 4 events on the invite ticket. Flag 0x20000 submits the code and
     * 0x80000 fails the send, and either one detaches the listener. Any other flag leaves it
     * attached.
     */
    private static class InviteEventListener
        implements GEventListener
    {
        public InviteEventListener(CardInviteJob owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int category, int events, Object extra)
        {
            // Check for ticket updates
            if (4 == category)
            {
                // Check for create success or failure
                if (0 != (events & 0x20000))
                {
                    _owner.submitInviteCode();
                    _owner._inviteTicket.removeListener(Helpers.wrapThis(this));
                }
                else if (0 != (events & 0x80000))
                {
                    _owner.onInviteSendFailed();
                    _owner._inviteTicket.removeListener(Helpers.wrapThis(this));
                }
            }
        }

        private CardInviteJob _owner;
    }

    private static class CardTicketCallback
        extends CardListener<CardInviteJob>
    {
        public CardTicketCallback(CardInviteJob h)
        {
            setTarget(h);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive result)
        {
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
        }
    }

    /**
     * For category 1 with flag 0x200000, extra is cast to a user ticket and ignored unless its
     * ticket code equals the stored code; a match hands the ticket to the job. For category 2 with
     * flag 2, the request is cleared. Both handled cases deregister from the service object.
     */
    private static class InviteTicketListener
        implements GEventListener
    {
        public InviteTicketListener(CardInviteJob owner, String inviteCode)
        {
            _owner = owner;
            _inviteCode = inviteCode;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int category, int events, Object extra)
        {
            // Check for user ticket callback
            if (1 == category)
            {
                if (0 != (events & 0x200000))
                {
                    GUserTicket ticket = (GUserTicket) extra;
                    // A non-matching ticket returns early, so the listener stays registered for a
                    // later match.
                    if (!Helpers.safeEquals(ticket.getTicket().getCode(), _inviteCode))
                    {
                        return;
                    }
                    _owner.onTicketReceived((GTicketPrivate) ticket.getTicket());
                    briroto.removeListener(Helpers.wrapThis(this));
                }
            }
            else if (2 == category)
            {
                if (0 != (events & 2))
                {
                    _owner.clearRequest();
                    briroto.removeListener(Helpers.wrapThis(this));
                }
            }
        }

        private String _inviteCode;
        private CardInviteJob _owner;
    }

    /**
     * Reply to stop: success clears the request, and so does onInviteDeclined for errors other
     * than invalid_access, which drops the card instead.
     */
    private static class StopRequestCallback
        extends CardListener<CardInviteJob>
    {
        public StopRequestCallback(CardInviteJob h)
        {
            setTarget(h);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive result)
        {
            target.clearRequest();
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
            else
            {
                target.onInviteDeclined();
            }
        }
    }
}
