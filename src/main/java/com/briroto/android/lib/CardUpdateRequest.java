/*
 * Refreshes a single card from the server. start() sends a CardsUrlRequest for the card's id
 * carrying the refresh, meta and silent flags, and a static callback routes the outcome back to
 * this request. A progress result is decoded into the same card object before the optional
 * listener is told. An invalid_access error makes the request remove the card as dead, and other
 * errors are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardUpdateRequest extends CardHandler
{
    public interface CardUpdateListener extends GCommon
    {
        public void onCardUpdated(GCardPrivate card);
    }

    /**
     * Reaches its owner through the target set in setTarget, since a static class has no outer
     * instance.
     */
    private static class CardUpdateCallback extends CardListener<CardUpdateRequest>
    {
        public CardUpdateCallback(CardUpdateRequest owner)
        {
            setTarget(owner);
        }

        public void onProgress(ServerRequestTask request, GPrimitive result)
        {
            target.handleResponse(result);
        }

        public void onError(ServerRequestTask request, String error)
        {
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
        }
    }

    private CardUpdateListener listener;
    private boolean forceRefresh;
    private boolean includeMeta;
    private boolean notifySilently;

    /**
     * All three request flags default to false.
     */
    public CardUpdateRequest(GBrirotoPrivate briroto, GCardPrivate card)
    {
        this.briroto = briroto;
        this.card = card;
        this.forceRefresh = false;
        this.includeMeta = false;
        this.notifySilently = false;
    }

    public CardUpdateRequest(GBrirotoPrivate briroto, GCardPrivate card, boolean forceRefresh, boolean includeMeta, boolean notifySilently)
    {
        this.briroto = briroto;
        this.card = card;
        this.forceRefresh   = forceRefresh;
        this.includeMeta    = includeMeta;
        this.notifySilently = notifySilently;
    }

    public void setListener(CardUpdateListener listener)
    {
        this.listener = listener;
    }

    private void handleResponse(GPrimitive response)
    {
        // Decodes in place, so the listener receives the same card object, now updated.
        CardDecoder.decodeCard(card, response);

        if (listener != null)
        {
            listener.onCardUpdated(card);
        }
    }

    public void start()
    {
        CardListener<CardUpdateRequest> callback = new CardUpdateCallback(Helpers.wrapThis(this));
        briroto.getServerPost().invokeEndpoint(new CardsUrlRequest(callback, card.getId(), forceRefresh, includeMeta, notifySilently), true, true);
    }
}
