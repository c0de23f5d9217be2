/*
 * Describes the server call that acknowledges one card, at the path cards/<id>/state/acknowledge.
 * The card id is copied at construction, so the path does not read the card again.
 */
package com.briroto.android.lib;

class CardAcknowledgeRequest extends ServerRequestTask {

    private String cardId;

    public CardAcknowledgeRequest(RequestListener listener, GCardPrivate card) {
        this.listener = listener;
        cardId = card.getId();
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("cards/");
        output.append(cardId);
        output.append("/state/acknowledge");
        return false;
    }

    @Override
    public int methodType() {
        return 2;
    }
}
