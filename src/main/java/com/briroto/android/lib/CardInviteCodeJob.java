/*
 * Resolves an invite code through the server and reports the outcome on the caller's event sink.
 * start posts a CardInvites request whose listener holds this job. The listener routes each
 * progress response by its "type" field to handleCard, handleCardRequest or notifyFailure, and
 * sends request errors to notifyFailure. Both success handlers end by sending detail 1 with the
 * invite code to the sink, while failure sends detail 2, so the sink can tell the outcomes apart
 * by detail.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteCodeJob extends CardHandler {
    public CardInviteCodeJob(GBrirotoPrivate briroto, GEventSink sink, String inviteCode, int flags, GInvite invite) {
        this.briroto = briroto;
        _sink = sink;
        _inviteCode = inviteCode;
        _flags = flags;
        _invite = invite;
    }

    private static class CardInviteListener extends CardListener<CardInviteCodeJob> {
        public CardInviteListener(CardInviteCodeJob job) {
            this.setTarget(job);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive primitive) {
            String resType = primitive.getString(Helpers.staticString("type"));
            // Only "card" and "card_request" count as results; any other type string is reported
            // as a failure.
            if (resType.equals("card")) {
                target.handleCard(primitive);
            } else if (resType.equals("card_request")) {
                target.handleCardRequest(primitive);
            } else {
                target.notifyFailure();
            }
        }

        @Override
        public void onError(ServerRequestTask request, String error) {
            target.notifyFailure();
        }
    }

    public void start() {
        // The listener keeps a wrapped reference to this job so its callbacks can reach the
        // private handlers below.
        CardInviteListener listener = new CardInviteListener(Helpers.wrapThis(this));

        CardInvites invites = new CardInvites(listener, _inviteCode);
        GServerPost serverPost = briroto.getServerPost();
        serverPost.invokeEndpoint(invites, true, true);
    }

    private void handleCard(GPrimitive resData) {
        GCardPrivate card = LibFactory.createCard();
		// The state is set before decoding and the invite code after it, so this code's invite
		// code is the final value on the card.
		card.setState(4);
        CardDecoder.decodeCard(card, resData);
        card.setInviteCode(_inviteCode);
        // With bit 1 of _flags set, the card is only announced as an event on the library object;
        // otherwise it is joined through the card manager.
        if ((_flags & 1) != 0) {
            briroto.eventsOccurred(briroto, 1, 33554432, card);
        } else {
            briroto.getCardManagerPrivate().joinCard(card);
        }
        _sink.eventsOccurred(briroto, 2, 1, _inviteCode);
    }

    private void handleCardRequest(GPrimitive resData) {
        GCardInvitePrivate invite = LibFactory.createCardInvite();
        CardDecoder.decodeCardInvite(invite, resData);
        // A card request response is decoded into an invite and announced to the library; no card
        // is created or joined on this path.
        briroto.eventsOccurred(briroto, 1, 67108864, invite);
        _sink.eventsOccurred(briroto, 2, 1, _inviteCode);
    }

    private void notifyFailure() {
        _sink.eventsOccurred(briroto, 2, 2, _inviteCode);
    }

    private GEventSink _sink;
    private int _flags;
    private GInvite _invite;
    private String _inviteCode;
}
