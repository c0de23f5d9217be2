package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Represents a change performed against a card.
 */
class CardPostTask extends CardHandler
{
/*- Constructor ------------------------------------------------------------------------------*/

    public CardPostTask(GBrirotoPrivate briroto, GCardPrivate card)
    {
        //  Init data members
        this.briroto = briroto;
        this.card = card;
    }

/*- Event Handlers ----------------------------------------------------------------------------*/

    private static class CardPostCallback extends CardHandler.CardListener<CardPostTask>
    {
        public CardPostCallback(CardPostTask target)
        {
            //  Remember the task to report to
            setTarget(target);
        }

    /*- Listener Overrides -------------------------------------------------------------------*/

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive result)
        {
            //  Perform worker indirection
            target.onCardPosted(result);
        }

        @Override
        public void onError(ServerRequestTask request, String result)
        {
            //  Perform worker indirection
            target.onPostFailed();
        }
    }

    /**
     * Sets state 16 before decoding so the server's response is applied to a card already marked
     * as posted.
     */
    private void onCardPosted(GPrimitive result)
    {
        //  Set to success state
        card.setState(16);

        //  Merge the server's response into the card
        CardDecoder.decodeCard(card, result);
    }

    /**
     * A failed post sets state 64 and removes the card from the manager, so it is not retried
     * here.
     */
    private void onPostFailed()
    {
        //  Set error state
        card.setState(64);

        //  Failed to post card, remove it
        GCardManagerPrivate cardManager = briroto.getCardManagerPrivate();
        cardManager.removeCard(card);
    }

/*- Public Operations ------------------------------------------------------------------------*/

    /**
     * Start processing the post.
     */
    public void start()
    {
        //  State of card is now in-transit
        card.setState(2);

        //  Queue the request to send 
        GServerPost server = briroto.getServerPost();
        // The callback wraps this task, and results reach the card only through onCardPosted or
        // onPostFailed.
        server.invokeEndpoint(new CardCreateRequest(
                new CardPostCallback(Helpers.wrapThis(this)), card),
                true, true);
    }
}
