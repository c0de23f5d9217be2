/*
 * Sends an activity request for one card object and applies the server's answer. Progress
 * responses are merged into the object's data and decoded back, after which the card notifies its
 * listeners. Error codes either drop the card, drop the object or start a full card reload. The
 * nested callback forwards both outcomes to the task it targets, and nothing is sent until start
 * is called after construction.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardUpdateTask extends CardHandler
{
    private static class CardUpdateCallback extends CardListener<CardUpdateTask>
    {
        public CardUpdateCallback(CardUpdateTask that)
        {
            setTarget(that);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            target.applyUpdate(response);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            target.handleError(error);
        }
    }

    public CardUpdateTask(GBriroto briroto, GCardPrivate card, GCardObjectPrivate card_object,
                          GPrimitive request_data)
    {
        // The cast means the GBriroto passed in must also implement GBrirotoPrivate, or
        // construction throws ClassCastException.
        this.briroto = (GBrirotoPrivate) briroto;
        this.card = card;
        m_card_object = card_object;
        m_request_data = request_data;
    }

    public void start()
    {
        CardObjectActivityRequest request = new CardObjectActivityRequest(new CardUpdateCallback(Helpers.wrapThis(this)), card, m_card_object, m_request_data);
        briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void applyUpdate(GPrimitive response)
    {
        // Update available for card object.
        GPrimitive data = m_card_object.getData();
        // Merging into the existing data keeps fields the response leaves out, and the merged
        // result is then decoded so the object's typed fields match it.
        data.merge(response, true);

        // Decode updated data back into card object.
        CardDecoder.decodeCardObject(m_card_object, data);

        // Send event to listeners.
        card.eventsOccurred(briroto, 22, 2048, m_card_object);
    }

    private void handleError(String error)
    {
        // Error codes not listed below are ignored, leaving the card and the object unchanged.
        if (error.equals("invalid_access"))
        {
            handleInvalidAccess();
        }
        else if (error.equals("invalid_object"))
        {
            // Remove this object from the card.
            card.removeObjectInternal(m_card_object);
        }
        else if (error.equals("failed_to_update"))
        {
            // Reload this card's status.
            CardUpdateRequest card_update = new CardUpdateRequest(briroto, card, false, false, true);
            card_update.start();
        }
    }

    private void handleInvalidAccess()
    {
        removeDeadCard();
    }

    private GCardObjectPrivate m_card_object;
    private GPrimitive m_request_data;
}
