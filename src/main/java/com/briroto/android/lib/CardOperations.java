/*
 * Sends card requests through the server post queue and routes the replies back to the card.
 * refresh sends an acknowledge request, and the progress data from that request overwrites the
 * self member's state. sendActivity sends an activity request that carries the card name and
 * ignores progress. Both callbacks remove the card when the server answers invalid_access.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardOperations extends CardHandler
{
    public CardOperations(GBrirotoPrivate briroto, GCardPrivate card)
    {
        // Save off the params.
        this.briroto = briroto;
        this.card = card;
    }
    
    private void updateSelfMemberState(GPrimitive obj)
    {
        // Get the self member entry.
        GCardMember member = card.getSelfMember();
        // Without a self member there is no state to update, so the progress data is dropped.
        if (null == member) {
            return;
        }
    
        // Replace the member state with the received data.
        CardDecoder.decodeMemberState((GCardMemberStatePrivate)member.getState(), obj);
    }
    
    public void refresh()
    {
        // Issue the request.
        CardStateCallback callback = new CardStateCallback(Helpers.wrapThis(this));
        // With both flags true, ServerPost.invokeEndpoint appends the request without asking
        // queued endpoints through shouldAdd, then schedules an immediate post.
        briroto.getServerPost().invokeEndpoint(new CardAcknowledgeRequest(callback, card), true, true);
    }
    
    public void sendActivity()
    {
        // Issue the request.
        CardCallback callback = new CardCallback(Helpers.wrapThis(this));
        briroto.getServerPost().invokeEndpoint(new CardActivityRequest(
            callback, card, card.getName()), true, true);
    }
    
    private static class CardStateCallback extends CardListener<CardOperations>
    {
        public CardStateCallback(CardOperations object)
        {
            setTarget(object);
        }
    
        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // Only invalid_access triggers removal; every other error is ignored.
            if (error.equals("invalid_access")) {
                target.removeDeadCard();
            }
        }
    
        @Override
        public void onProgress(ServerRequestTask request, GPrimitive obj)
        {
            ((CardOperations)target).updateSelfMemberState(obj);
        }
    }
    
    private static class CardCallback extends CardListener<CardOperations>
    {
        public CardCallback(CardOperations object)
        {
            setTarget(object);
        }
    
        @Override
        public void onError(ServerRequestTask request, String error)
        {
            if (error.equals("invalid_access")) {
                target.removeDeadCard();
            }
        }
    
        /**
         * Progress data for the activity request is discarded.
         */
        @Override
        public void onProgress(ServerRequestTask request, GPrimitive obj)
        {
        }
    }
}
