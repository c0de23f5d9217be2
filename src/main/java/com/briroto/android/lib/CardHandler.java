/*
 * Base for card-related server tasks: subclasses fill in the shared briroto and card fields, then
 * use removeDeadCard to mark a card and drop it from the card manager, or addActivityEvents to
 * fold activity events decoded from a response payload into that card. CardListener routes request
 * callbacks back to its target, and on success runs onProgress before adding the payload's
 * activity events.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class CardHandler implements GCommon
{
    // Passed values.
    protected GBrirotoPrivate briroto;
    protected GCardPrivate card;

    protected void removeDeadCard()
    {
        card.setState(1);
        briroto.getCardManagerPrivate().removeCard(card);
    }

    /**
     * Does nothing when the card or payload is null, or when the payload has no "activity" entry.
     * Otherwise the decoded events are appended to the card's activity, which must be a
     * GCardActivityPrivate for the cast to succeed.
     */
    protected void addActivityEvents(GPrimitive payload)
    {
        // Process the event.
        if ((null != card) && (null != payload)) {
            GPrimitive event_data = payload.get(Helpers.staticString("activity"));
            if ((null != event_data)) {
                // Parse the events and return the list of decoded events.
                GVector<GCardEvent> events = new GVector<GCardEvent>();
                CardDecoder.decodeCardEvents(events, event_data);

                // Add each event to our collection
                GCardActivityPrivate obj = (GCardActivityPrivate)card.getActivity();
                obj.addEvents(events);
            }
        }
    }

    public static class CardListener<T> implements ServerRequestTask.RequestListener
    {
        protected T target;

        @Override
        public void onSuccess(ServerRequestTask request, GPrimitive response, GPrimitive payload)
        {
            // Call into the normal progress callback.
            onProgress(request, response);

            // The target must be a CardHandler subclass, since the payload's events go to its
            // card; a target of another type fails this cast.
            CardHandler instance = (CardHandler)target;
            instance.addActivityEvents(payload);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive response)
        {
        }

        @Override
        public void onError(ServerRequestTask request, String reason)
        {
        }

        public void setTarget(T target)
        {
            this.target = target;
        }
    }
}
