/*
 * Sends one card invite to the server and applies the reply to the invite and its card. start
 * proceeds only when the card invite has no server id yet and its invite is in state 0. It then
 * resolves the dispatch mode, sets the invite to state 1 and posts a CardInvitePostRequest. The
 * request's InviteResponseHandler routes the reply back by its "type" field. A "card_invite" reply
 * decodes the invite and either updates its state or delivers it locally. A "card_member" reply
 * replaces the invite with a new card member. Other replies and errors drop the invite, or for
 * "invalid_access" remove the card.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteSendJob extends CardHandler {
    /**
     * When true, a "card_invite" reply only updates the invite's state. When false, the invite is
     * also delivered locally through InviteDelivery.
     */
    private boolean _dispatchMode;
    private GCardInvitePrivate _cardInvite;
    private GInvitePrivate _invite;

    private static class InviteResponseHandler extends CardListener<CardInviteSendJob>  {
        public InviteResponseHandler(CardInviteSendJob parent) {
            super();
            setTarget(parent);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive result) {
            // Check type
            String type = result.getString(Helpers.staticString("type"));
            // Any reply type other than the two known ones drops the invite.
            if (type.equals("card_invite")) {
                target.handleCardInvite(result);
            } else if (type.equals("card_member")) {
                target.handleCardMember(result);
            } else {
                target.dropInvite();
            }
        }

        @Override
        public void onError(ServerRequestTask task, String error) {
            // Check error
            if (error.equals("invalid_access")) {
                target.failInvite();
            } else {
                target.dropInvite();
            }
        }
    }

    private void resolveMode() {
        int invite_type = _invite.getType();
        // Invite type 3 is decided by the SMS-blocked check on the briroto object. Every other
        // type is decided by isPersonalType.
        if (invite_type != 3) {
            _dispatchMode = InviteImpl.isPersonalType(invite_type);
        } else {
            _dispatchMode = InviteImpl.isSmsBlocked(briroto);
        }
    }

    private void dropInvite() {
        // Drop invite
        _invite.setState(7);
        // Both dropInvite and failInvite set state 7 and fire the same event. They differ only in
        // what they remove: the invite here, the card in failInvite.
        _cardInvite.eventsOccurred(briroto, 25, 4, _cardInvite);
        card.removeInvite(_cardInvite);
    }

    private void failInvite() {
        // Fail invite
        _invite.setState(7);
        _cardInvite.eventsOccurred(briroto, 25, 4, _cardInvite);
        removeDeadCard();
    }

    private void handleCardInvite(GPrimitive result) {
        CardDecoder.decodeCardInvite(_cardInvite, result);

        // Not delivered locally: only update the state
        if (_dispatchMode) {
            _invite.setState(4);
            _cardInvite.eventsOccurred(briroto, 25, 2, _cardInvite);
            return;
        }

        // Deliver the invite locally
        InviteCreateRequest.InviteDelivery delivery =
            new InviteCreateRequest.InviteDelivery(
                briroto, null, _invite, _cardInvite,
                25, 1,
                2, 4);
        // Local delivery takes the remaining state and event updates from the codes passed in its
        // constructor.
        delivery.deliver();
    }

    private void handleCardMember(GPrimitive result) {
        // Moved to card
        _invite.setState(4);
        _cardInvite.eventsOccurred(briroto, 25, 2, _cardInvite);
        // The invite is removed from the card before the decoded member is added. One reply thus
        // turns a pending invite into a member.
        card.removeInvite(_cardInvite);

        // Create card member and add it
        GCardMemberPrivate member = LibFactory.createCardMember();
        CardDecoder.decodeCardMember(member, result);
        card.addMember(member);
    }

    public CardInviteSendJob(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate cardInvite) {
        super();

        // Cache refs
        this.briroto = briroto;
        this.card = card;
        _cardInvite = cardInvite;
        // The invite may be null; start checks for that before using it.
        _invite = (GInvitePrivate)cardInvite.getInvite();
    }

    public void start() {
        // Setting state 1 below makes the guard reject a second call. For example, calling start
        // twice posts one request, because the second call sees state 1, not 0.
        if (Helpers.isEmpty(_cardInvite.getId()) && _invite != null && _invite.getState() == 0) {
            // Resolve send mode
            resolveMode();

            // Start request
            _invite.setState(1);
            briroto.getServerPost().invokeEndpoint(
                new CardInvitePostRequest(new InviteResponseHandler(Helpers.wrapThis(this)), card, _cardInvite, _dispatchMode),
                true, true);
        }
    }
}
