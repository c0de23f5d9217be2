/*
 * Sends one card invite to the server and updates the invite's local state from the reply. start()
 * records the invite's current state, sets it to 5 at once, and posts the request. The callback
 * then does one of three things. On a reply with data it sets state 6 and removes the invite from
 * the card. On "invalid_access" it removes the card. On any other error it restores the recorded
 * state and starts a card update request.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * For facilitating asynchronous communication between client and server.
 */
class CardInviteAccept extends CardHandler
{
    private GCardInvitePrivate m_cardInvite;
    private GInvitePrivate m_invite;
    /**
     * This is filled only in start(), so revertState gives a meaningful result only after start()
     * has run.
     */
    private int m_previousState;

    //=========================================================================
    // Public Methods
    //=========================================================================

    public CardInviteAccept(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate cardInvite)
    {
        this.briroto = briroto;
        this.card = card;
        m_cardInvite = cardInvite;
        m_invite = (GInvitePrivate)cardInvite.getInvite();
    }

    //====== Overrides ========================================================

    public void start()
    {
        m_previousState = m_invite.getState();
        // The state changes before any reply arrives, which is why the previous state has to be
        // saved first.
        m_invite.setState(5);
        briroto.getServerPost().invokeEndpoint(new CardInviteRequest(new CardInviteCallback(Helpers.wrapThis(this)),
            card, m_cardInvite), true, true);
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private void revertState()
    {
        m_invite.setState(m_previousState);
        // After the state is restored, a card update request is started for the same card.
        new CardUpdateRequest(briroto, card, false, true, false).start();
    }

    private void rejectInvite()
    {
        m_invite.setState(6);
        card.removeInvite(m_cardInvite);
    }

    private static class CardInviteRequest extends ServerRequestTask
    {
        private GCardPrivate m_card;
        private GCardInvitePrivate m_cardInvite;

        public CardInviteRequest(RequestListener listener, GCardPrivate card, GCardInvitePrivate cardInvite)
        {
            this.listener = listener;
            m_card = card;
            m_cardInvite = cardInvite;
        }

        @Override
        public boolean url(StringBuilder outUrl)
        {
            // For example, a card with id "c1" and an invite with id "i9" give
            // "cards/c1/invites/i9?activity=true".
            outUrl.append("cards/");
            outUrl.append(m_card.getId());
            outUrl.append("/invites/");
            outUrl.append(m_cardInvite.getId());
            outUrl.append("?activity=true");
            return true;
        }

        @Override
        public int methodType() {
            return 4;
        }
    }

    private static class CardInviteCallback extends CardListener<CardInviteAccept>
    {
        public CardInviteCallback(CardInviteAccept target)
        {
            setTarget(target);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive data)
        {
            // Any reply that reaches onProgress is treated as success.
            target.rejectInvite();
        }

        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // Only this exact error string removes the card; every other error reverts the invite.
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
            else
            {
                target.revertState();
            }
        }
    }
}
