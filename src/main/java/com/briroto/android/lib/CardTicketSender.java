package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Sends or looks up the ticket that backs a card ticket, and links the two so card members can be
 * notified.
 */
class CardTicketSender extends CardHandler
{
    /**
     * The card is needed by sendInvite, submitInviteCode and stop, so sending has to be built with
     * this constructor.
     */
    public CardTicketSender(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        this.briroto = briroto;
        this.card = card;
        m_member = (GCardMemberPrivate) card.getSelfMember();
        m_cardTicket = cardTicket;
    }

    /**
     * No card is stored here, so only lookupTicket is usable; start, stop and submitInviteCode
     * dereference card.
     */
    public CardTicketSender(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicketPrivate cardTicket)
    {
        this.briroto = briroto;
        m_member = member;
        m_cardTicket = cardTicket;
    }

    private void deliverTicket(GTicketPrivate ticket)
    {
        // Stamp the card ticket with our ticket, and notify.
        m_cardTicket.setTicket(ticket);
        // Raised on the member and not on the card, so listeners on the member see the ticket
        // change.
        m_member.eventsOccurred(briroto, 24, 4, m_member);
    }

    private void sendInvite()
    {
        // Generate an invite and attach it to our ticket.
        m_invite = (GInvitePrivate) BrirotoFactory.createInvite(6, null, null);
        // Shares the card ticket's reference so the invite and the card ticket can be matched
        // later.
        m_invite.setReference(m_cardTicket.getReference());
        m_ticket.addInvite(m_invite);

        GPrimitive cardId = CoreFactory.createPrimitive(card.getId());
        // Stores the card id in the ticket's own data, so the ticket alone shows which card it
        // belongs to.
        m_ticket.appendData(0L, Helpers.staticString("card_id"), cardId);

        // When the ticket has been delivered on the wire, we'll submit our invite back to the server.
        // If the ticket is either cancelled or expires, that's an indication that the post failed.
        m_ticket.addListener(new TicketStateListener(Helpers.<CardTicketSender>wrapThis(this)));

        // Attempt to post to backend service. Any failures will be reported through the ticket.
        if (!briroto.sendTicket(m_ticket))
        {
            // A rejected send never raises ticket events, so failure has to be reported here.
            onSendFailed();
        }
    }

    private void findInviteTicket()
    {
        // First look in the user's active tickets.
        String inviteCode = m_cardTicket.getInviteCode();
        // Only active tickets are searched; an invite still in flight is handled by the decode
        // path below.
        GTicketPrivate existing = (GTicketPrivate) briroto.getUserManager().findTicketByInviteCode(inviteCode);
        if (null != existing)
        {
            // Found the ticket. Stamp it with our ticket, and notify.
            deliverTicket(existing);
            return;
        }

        // Need to look up the history for this ticket from scratch.
        GEventSink sink = briroto.decodeInvite(inviteCode, 1);
        // A null sink means the code could not be decoded, and nothing is found or reported.
        if (null != sink)
        {
            // Got invite object, which we'll listen to on two fronts:
            // 1. The invite will be notified when the ticket is considered created.
            // 2. We'll be notified by Briroto as new tickets come in.
            // This way we'll catch both instances where the ticket has been created
            // prior to this call, and where the ticket is created
            // after we've already made the query.
            InviteTicketListener listener = new InviteTicketListener(
                    Helpers.<CardTicketSender>wrapThis(this), inviteCode);
            sink.addListener(listener);
            // The same listener goes on both sinks; only the Briroto registration is removed once
            // a match is found.
            briroto.addListener(listener);
        }
    }

    private void findHistoryTicket()
    {
        // Look up the ticket in history.
        GTicketPrivate existing = (GTicketPrivate) briroto.getHistoryManager().findTicketByTicketId(m_cardTicket.getTicketId());
        if (null != existing)
        {
            // Found the ticket. Stamp it with our ticket, and notify.
            deliverTicket(existing);
        }
    }

    private void expireTicket()
    {
        // If we have a live ticket, make it go away.
        if ( null != m_ticket )
        {
            m_ticket.expire();
        }
    }

    /**
     * The same steps as onInviteFailed, kept apart so a send failure and a server rejection stay
     * separate paths.
     */
    private void onSendFailed()
    {
        // Notify invite that it failed to send.
        m_invite.completeClientSideSend(false);

        // Clear out reference to ticket at this point.
        clearTicket();
    }

    private void onInviteFailed()
    {
        // Notify invite that it failed to send.
        m_invite.completeClientSideSend(false);

        // Clear out reference to ticket at this point.
        clearTicket();
    }

    private void onInviteSent(GPrimitive response)
    {
        // The creation time is taken from the server's reply before the invite is told it has
        // completed.
        CardDecoder.decodeTicketCreatedTime(m_cardTicket, response);
        m_invite.completeClientSideSend(true);
    }

    private void submitInviteCode()
    {
        // Add ticket and invite fields to card ticket
        // and submit to the server so that request can be
        // shared with others
        m_cardTicket.setTicketId(m_ticket.getId());
        // Both ids must be set before the job is built, because the job reads them from the card
        // ticket.
        m_cardTicket.setInviteCode(m_invite.getCode());
        briroto.getServerPost().invokeEndpoint(
                new CardTicketJob(new SendCallback(Helpers.<CardTicketSender>wrapThis(this)), card, m_cardTicket), true, true);
    }

    private void clearTicket()
    {
        // Clear out reference to ticket at this point.
        m_member.setTicket(null);
    }

    private void onStopFailed()
    {
        // Cancel ticket, since there isn't much else to do at this point.
        expireTicket();
    }

    public void lookupTicket()
    {
        // Our own tickets live in history by id; tickets of other members can only be found by
        // invite code.
        if ( m_member.isSelf() )
        {
            findHistoryTicket();
        }
        else
        {
            findInviteTicket();
        }
    }

    /**
     * Order matters: the member is linked to the card ticket before the send, so it already has it
     * if the send fails and clearTicket runs.
     */
    public void start()
    {
        // Extract existing ticket if possible.
        m_ticket = m_cardTicket.getTicket();

        // Link the ticket back to the card.
        m_cardTicket.setCardId(card.getId());

        // Link the ticket back to the member before the request completes.
        m_member.setTicket(m_cardTicket);

        sendInvite();
    }

    public void stop()
    {
        // Extract existing ticket if possible.
        m_ticket = m_cardTicket.getTicket();

        // The ticket is expired only once the server confirms the stop; on failure it is expired
        // anyway through onStopFailed.
        briroto.getServerPost().invokeEndpoint(
                new CardTicketDeleteRequest(new StopCallback(Helpers.<CardTicketSender>wrapThis(this)), card),
                true,
                true);
    }

    private static class TicketStateListener implements GEventListener
    {
        public TicketStateListener(CardTicketSender owner)
        {
            m_owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            if ( 4 == type )
            {
                // Cancel or expiry is checked before delivery, so a ticket with both bits set
                // counts as failed.
                if ( (code & 0x110000) != 0 )
                {
                    // Ticket was cancelled or expired prior to send completion.
                    // Notify the invite that it failed to be sent.
                    m_owner.onSendFailed();

                    // At this point we're done with this instrumentation.
                    m_owner.m_ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
                else if ( (code & 0x1000) != 0)
                {
                    // Ticket was delivered, submit the invite code to the server.
                    m_owner.submitInviteCode();

                    // At this point we're done with this instrumentation.
                    m_owner.m_ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }

        private CardTicketSender m_owner;
    }

    private static class InviteTicketListener implements GEventListener
    {
        public InviteTicketListener(CardTicketSender owner, String inviteCode)
        {
            m_owner = owner;
            m_inviteCode = inviteCode;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            if ( 1 == type )
            {
                if ( 0 != (code & 0x100000) )
                {
                    GUserTicket submitter = (GUserTicket) extra;
                    // Tickets created under other invite codes are ignored, and the listener stays
                    // registered.
                    if (false == Helpers.safeEquals(submitter.getTicket().getCode(), m_inviteCode))
                    {
                        return;
                    }

                    // We were able to link up the ticket that was just created with our pending card ticket.
                    // Mark it as not standalone.
                    GTicketPrivate ticket = (GTicketPrivate) submitter.getTicket();
                    // Marked as not standalone because it is now owned by the card ticket.
                    ticket.setStandalone(false);

                    // Wire the reference in.
                    ticket.setReference(m_owner.m_cardTicket.getReference());

                    // Listen for changes on this ticket.
                    briroto.viewTicket(submitter);

                    // Stamp the card ticket with our ticket, and notify.
                    m_owner.deliverTicket((GTicketPrivate) submitter.getTicket());

                    // At this point we're done with this instrumentation.
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));

                    // Notify the server about the change.
                    ((GBrirotoPrivate) briroto).getServerPost().doPost(5000);
                }
            }
            else if ( 2 == type )
            {
                if ( 0 != (code & 2) )
                {
                    // Not really interested in the ticket at this point.
                    m_owner.clearTicket();
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }

        private CardTicketSender m_owner;
        private String m_inviteCode;
    }

    private static class SendCallback extends CardListener<CardTicketSender>
    {
        public SendCallback(CardTicketSender owner)
        {
            setTarget(owner);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            CardTicketSender owner = target;
            owner.onInviteSent(response);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            CardTicketSender owner = target;
            // An access error removes the whole card rather than reporting a failure for the
            // invite.
            if (error.equals("invalid_access"))
            {
                owner.removeDeadCard();
            }
            else
            {
                owner.onInviteFailed();
            }
        }
    }

    private static class StopCallback extends CardListener<CardTicketSender>
    {
        public StopCallback(CardTicketSender owner)
        {
            setTarget(owner);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            CardTicketSender owner = target;
            owner.expireTicket();
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            CardTicketSender owner = target;
            if (error.equals("invalid_access"))
            {
                owner.removeDeadCard();
            }
            else
            {
                owner.onStopFailed();
            }
        }
    }

    private GCardMemberPrivate m_member;
    private GCardTicketPrivate m_cardTicket;
    private GTicket m_ticket;
    private GInvite m_invite;
}
