/*
 * Removes one object from a card through the server and keeps the local card in step with the
 * outcome. start sends the request with a listener holding this remover. Success removes the
 * object locally, an "invalid_access" error drops the whole card, and "failed_to_remove" reports
 * an event on the card with the object attached. Any other error still removes the object locally.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardObjectRemover extends CardHandler
{
    // Passed values.
    private GCardObjectPrivate cardObject;

    public CardObjectRemover(GBrirotoPrivate briroto, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        this.briroto = briroto;
        this.card = card;
        this.cardObject = cardObject;
    }

    public void start()
    {
        RemoveCardObjectListener listener = new RemoveCardObjectListener(Helpers.wrapThis(this));
        briroto.getServerPost().invokeEndpoint(new CardObjectActivityUrl(listener, card, cardObject), true, true);
    }

    private void handleError(String reason)
    {
        if (reason.equals("invalid_access")) {
            onInvalidAccess();
        } else if (reason.equals("failed_to_remove")) {
            card.eventsOccurred(briroto, 22, 4096, cardObject);
        } else {
            card.removeObjectInternal(cardObject);
        }
    }

    private void onRemoved(GPrimitive response)
    {
        card.removeObjectInternal(cardObject);
    }

    private void onInvalidAccess()
    {
        removeDeadCard();
    }

    private static class RemoveCardObjectListener extends CardListener<CardObjectRemover>
    {
        public RemoveCardObjectListener(CardObjectRemover instance)
        {
            setTarget(instance);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive response)
        {
            // Reached both directly and through onSuccess, which calls onProgress before adding
            // payload activity events, so the object is removed before those events are applied.
            target.onRemoved(response);
        }

        @Override
        public void onError(ServerRequestTask request, String reason)
        {
            target.handleError(reason);
        }
    }
}
