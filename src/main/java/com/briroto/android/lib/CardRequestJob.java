/*
 * Posts a card activity request and reports the outcome on the card's activity as category 23:
 * flag 4 with the decoded event on success, flag 8 with null on failure. start builds the endpoint
 * from the card, card id and payload, and CardRequestCallback sorts the reply into those outcomes.
 * An invalid_access error also removes the card.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardRequestJob
    extends CardHandler
{
    public CardRequestJob(GBrirotoPrivate briroto, GCardPrivate card, String cardId, GPrimitive payload, String message)
    {
        // Initialize
        this.briroto = briroto;
        this.card = card;
        _cardId = cardId;
        _payload = payload;
        _message = message;
    }

    public void start()
    {
        CardActivityEndpoint endpoint = new CardActivityEndpoint(new CardRequestCallback(Helpers.wrapThis(this)), card, _cardId, _payload);
        briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }

    private void onCardReceived(GPrimitive info)
    {
        GCardEventPrivate cardEvent = CardDecoder.decodeCardEvent(info);
        GCardActivityPrivate activity =  (GCardActivityPrivate)card.getActivity();
        activity.eventsOccurred(briroto, 23, 4, cardEvent);
    }

    private void onRequestFailed()
    {
        GCardActivityPrivate activity =  (GCardActivityPrivate)card.getActivity();
        activity.eventsOccurred(briroto, 23, 8, null);
    }

    private void onInvalidAccess()
    {
        GCardActivityPrivate activity =  (GCardActivityPrivate)card.getActivity();
        activity.eventsOccurred(briroto, 23, 8, null);
        // The failure is reported on the activity before the card is removed.
        removeDeadCard();
    }

    private static class CardRequestCallback
        extends CardListener<CardRequestJob>
    {
        public CardRequestCallback(CardRequestJob h)
        {
            setTarget(h);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive result)
        {
            // Check for success response
            if (!Helpers.isEmpty(result.getString(Helpers.staticString("id"))))
            {
                target.onCardReceived(result);
            }
            else
            {
                target.onRequestFailed();
            }
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            if (error.equals("invalid_access"))
            {
                target.onInvalidAccess();
            }
            else
            {
                target.onRequestFailed();
            }
        }
    }

    private String _cardId;
    private String _message;
    private GPrimitive _payload;
}
