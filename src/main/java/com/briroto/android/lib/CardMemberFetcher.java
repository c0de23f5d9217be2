/*
 * Accepts a card invite and adds the resulting member to the card. start() sends an accept request
 * with the invite code and the card id. A static callback, holding the fetcher as its target,
 * routes the server's reply back. A progress payload of type "card_member" is decoded into a new
 * member and added to the card. Any other payload type, or an error, raises an invite-failed event
 * on the card that carries the invite.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardMemberFetcher extends CardHandler {

    public CardMemberFetcher(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite) {
        this.briroto = briroto;
        this.card    = card;
        m_invite  = invite;
    }

    public void start() {
        GServerPost server = briroto.getServerPost();
        // The callback gets the fetcher through Helpers.wrapThis rather than directly, and reads
        // it back later through the target set in its constructor.
        AcceptInviteRequest task = new AcceptInviteRequest(new CardMemberCallback(Helpers.wrapThis(this)),
                                                     m_invite.getInvite().getCode(), card.getId());

        server.invokeEndpoint(task, true, true);
    }

    private void notifyInviteFailed() {
        card.eventsOccurred(briroto, 22, 16384, m_invite);
    }

    /**
     * The member is created by the factory and fully filled from the payload by CardDecoder before
     * the card receives it.
     */
    private void addMemberFromPrimitive(GPrimitive data) {
        GCardMemberPrivate member = LibFactory.createCardMember();
        CardDecoder.decodeCardMember(member, data);
        card.addMember(member);
    }

    /*********************************************************************
     *
     *   Internal Types
     *
     *********************************************************************/
    private static class CardMemberCallback extends CardHandler.CardListener<CardMemberFetcher> {
        public CardMemberCallback(CardMemberFetcher fetcher) {
            setTarget(fetcher);
        }

        @Override
        public void onProgress(ServerRequestTask endpoint, GPrimitive data) {
            if (data.getString(Helpers.staticString("type")).equals("card_member")) {
                ((CardMemberFetcher) target).addMemberFromPrimitive(data);
            } else {
                ((CardMemberFetcher) target).notifyInviteFailed();
            }
        }

        @Override
        public void onError(ServerRequestTask endpoint, String errorDetail) {
            ((CardMemberFetcher) target).notifyInviteFailed();
        }
    }

    /*********************************************************************
     *
     *   Members
     *
     *********************************************************************/
    private GCardInvitePrivate      m_invite;
}
