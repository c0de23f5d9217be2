package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardObjectCreate extends CardHandler
{
    private GCardObjectPrivate cardObject;
    private static class Callback extends CardHandler.CardListener<CardObjectCreate>
    {
        public Callback(CardObjectCreate target)
        {
            setTarget(target);
        }

        @Override
        public void onError(ServerRequestTask origRequest, String error)
        {
            // The string "invalid_access" triggers a retry, which goes through removeDeadCard. Any
            // other error rolls back the optimistic local add made by Card.addObject.
            if (error.equals("invalid_access"))
            {
                // Retry the card
                target.retry();
            }
            else
            {
                // Remove the local object
                target.removeLocalObject();
            }
        }

        @Override
        public void onProgress(ServerRequestTask origRequest, GPrimitive response)
        {
            // Object posted. Decode response so we have all of the persisted data
            target.onPosted(response);
        }
    }
    
    public CardObjectCreate(GBrirotoPrivate briroto, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        this.briroto    = briroto;
        this.card       = card;
        this.cardObject    = cardObject;
    }
    
    private void onPosted(GPrimitive response)
    {
        // Decode response and broadcast an event
        CardDecoder.decodeCardObject(cardObject, response);
        card.eventsOccurred(briroto, 22, 2048, cardObject);
    }
    
    private void removeLocalObject()
    {
        card.removeObjectInternal(cardObject);
    }
    
    private void retry()
    {
        removeDeadCard();
    }
    
    public void start()
    {
        CardObjectPostTask task = new CardObjectPostTask(new Callback(Helpers.wrapThis(this)), card, cardObject);
        // The post goes through the shared server queue; both flags are passed as true.
        briroto.getServerPost().invokeEndpoint(task, true, true);
    }
}
