/*
 * Accepts a card invite on the server and applies the outcome to the card. start marks the card
 * with state 8 and posts an AcceptInviteRequest built from the card's invite code. When a progress
 * payload has type "card", the callback sets state 16 and decodes the payload into the card. Any
 * other type, or any error, sets state 128 and removes the card from the card manager.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteRequest extends CardHandler
{
    public CardInviteRequest(GBrirotoPrivate briroto, GCardPrivate card)
    {
        this.briroto = briroto;
        this.card = card;
    }

    public void start()
    {
        card.setState(8);

        CardInviteCallback callback = new CardInviteCallback(Helpers.wrapThis(this));
        AcceptInviteRequest r = new AcceptInviteRequest(callback, card.getInviteCode(), null);
        briroto.getServerPost().invokeEndpoint(r, true, true);
    }

    private void onCardReceived(GPrimitive data)
    {
        // The state is set before decoding, so the card is already marked received while
        // CardDecoder fills it in.
        card.setState(16);

        CardDecoder.decodeCard(card, data);
    }

    private void discardCard()
    {
        card.setState(128);

        briroto.getCardManagerPrivate().removeCard(card);
    }

    private static class CardInviteCallback extends CardListener<CardInviteRequest>
    {
        public CardInviteCallback(CardInviteRequest owner)
        {
            setTarget(owner);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive data)
        {
            String action = data.getString(Helpers.staticString("type"));
            if (action.equals("card"))
            {
                target.onCardReceived(data);
            }
            else
            {
                target.discardCard();
            }
        }

        @Override
        public void onError(ServerRequestTask request, String error)
        {
            target.discardCard();
        }
    }
}
