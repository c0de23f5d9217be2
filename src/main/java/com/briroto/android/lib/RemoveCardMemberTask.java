package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Removes a member from a card on the server. The member is flagged as deleting while the request
 * runs, and a self member's removal removes the whole card.
 */
class RemoveCardMemberTask
        extends CardHandler
{
    private static class RemoveMemberCallback
            extends CardListener<RemoveCardMemberTask>
    {
        public RemoveMemberCallback(RemoveCardMemberTask task)
        {
            // Remember the task.
            setTarget(task);
        }

        /**
         * An "invalid_access" error removes the card. An "invalid_member" error is treated as if
         * the removal succeeded. Any other error clears the deleting flag and refreshes the card.
         */
        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // error must not be null here, because equals is called on it.
            if( error.equals("invalid_access") )
            {
                // Reported invalid access.
                target.removeDeadCard();
            }
            else if( error.equals("invalid_member") )
            {
                // Reported invalid member.
                target.completeRemoval();
            }
            else {
                target.finishDelete();
            }
        }

        @Override
        public void onProgress( ServerRequestTask request, GPrimitive primitive )
        {
            // Any progress reply counts as a successful removal. Its content is not read.
            target.completeRemoval();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////
    
    public RemoveCardMemberTask(GBrirotoPrivate briroto, GCardPrivate card, GCardMemberPrivate member)
    {
        // Remember the core.
        this.briroto = briroto;

        // Remember the card.
        this.card = card;

        // Remember the member.
        _member = member;
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////

    private void finishDelete() {
        // On failure a self member's card moves to state 16, the counterpart of state 32 set in
        // start.
        if (_member.isSelf()) {
            card.setState(16);
        }

        // The deleting flag is cleared before listeners are notified, so they see the member in
        // its restored state.
        _member.setDeleting(false);

        // Notify listeners about the member.
        card.eventsOccurred(briroto, 22, 8192, _member);

        // Start a card update request.
        CardUpdateRequest updateRequest = new CardUpdateRequest(briroto, card, true, false, false);
        // The card update is started only after the local state is restored and listeners are
        // told.
        updateRequest.start();
    }

    /**
     * This path does not reset the deleting flag. The member or the whole card is removed instead.
     */
    private void completeRemoval()
    {
        // Self user has decided to leave the card.
        if (_member.isSelf())
        {
            // When the self member leaves, the whole card is removed, not just the member.
            removeDeadCard();
        }
        else
        {
            // Non-self user will just get deleted and left behind.
            card.removeMember(_member);
        }
    }


    ///////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////

    public void start()
    {
        // Change the state to deleting.
        if (_member.isSelf()) {
            // Only a self member's removal changes the card state. Any member is flagged as
            // deleting until the request resolves.
            card.setState(32);
        }
        _member.setDeleting(true);

        // Now we're ready to issue the card member request.
        ServerRequestTask deleteRequest = new CardMemberDeleteRequest(new RemoveMemberCallback(Helpers.wrapThis(this)), card, _member);
        // The request is sent only after the deleting state is set, so even a quick reply finds
        // that state in place.
        briroto.getServerPost().invokeEndpoint(deleteRequest, true, true);
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Attributes
    ////////////////////////////////////////////////////////////////////////

    // The member that we're deleting.
    private GCardMemberPrivate _member;
}
