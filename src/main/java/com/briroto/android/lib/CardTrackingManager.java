/*
 * Reference-counts the cards being tracked and, while any are tracked, keeps members' tickets and
 * the server post rate up to date. startTracking and stopTracking adjust the count in
 * _trackedCards. The manager listens to a card's activity from its first tracker until its count
 * reaches zero. start must run first so _briroto is set; it also registers for network and
 * card-manager events, and stop undoes all of this. eventsOccurred dispatches by type: network
 * events (5) trigger ticket requests and post-rate updates, card events (21) with bit 4 end
 * tracking of that card, and activity events (23) refresh a tracked card.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardTrackingManager implements GEventListener
{
    /**
     * A ticket merge that, on failure, also unlinks the failed ticket from the card member that
     * requested it.
     */
    private static class TicketRequest extends TicketMergeTask
    {
        public TicketRequest(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicket ticket2, GUserPrivate user, GTicketPrivate ticket)
        {
            // Make sure parent is initialized correctly
            super(briroto, user, ticket, true);

            // Cache members
            _member = member;
            _ticket2 = ticket2;
        }

        @Override
        protected boolean notifyFailure()
        {
            // The member's ticket is cleared only if it is still the one this request was made
            // for. A newer ticket assigned in the meantime is kept.
            if (_member.getTicket() == _ticket2)
            {
                _member.setTicket(null);
            }
            // The failed ticket is set to state 4, its event is fired, and it is removed from the
            // user.
            _ticket.setState(4);
            _ticket.eventsOccurred(briroto, 4, 2048, _ticket);
            _user.removeTicket(_ticket);
            return false;
        }

        private GCardMemberPrivate _member;
        private GCardTicket _ticket2;
    }

    public CardTrackingManager()
    {
    }

    /**
     * Posts one TicketRequest for each member of each tracked card that is not self, has a card
     * ticket, and has an underlying ticket with a user and state bit 0x02 or 0x10 set. Nothing is
     * posted while inactive, or while earlier endpoint calls or location uploads are only
     * partially done.
     */
    private void sendTicketRequests()
    {
        // Nothing to do while inactive
        if (!_briroto.isActive())
        {
            return;
        }

        GServerPost serverPost = _briroto.getServerPost();
        if (serverPost.areEndpointsPartiallyInvoked() || serverPost.areLocationsPartiallyUploaded())
        {
            return;
        }

        Enumeration<GCard> en = _trackedCards.keys();
        while (en.hasMoreElements())
        {
            GCard card = en.nextElement();
            GArray<GCardMember> members = card.getMembers();
            int numMembers = members.length();
            for (int i = 0; i < numMembers; ++i)
            {
                GCardMemberPrivate member = (GCardMemberPrivate)members.at(i);

                // Ignore the member associated with self
                if (member.isSelf())
                {
                    continue;
                }

                // Make sure the member has a ticket
                GCardTicket ticket2 = member.getTicket();
                if (ticket2 == null)
                {
                    continue;
                }

                // Check the ticket state
                GTicketPrivate ticket = (GTicketPrivate)ticket2.getTicket();
                // The mask tests two state bits. For example, state 0x02 passes because 0x02 &
                // 0x12 is 0x02, while state 0x04 is skipped because 0x04 & 0x12 is 0.
                if (ticket == null || ((ticket.getState() & 0x12) == 0))
                {
                    continue;
                }

                // Make sure we have the associated user object
                GUserPrivate user = (GUserPrivate)ticket.getUser();
                if (user == null)
                {
                    continue;
                }

                // Request ticket info
                serverPost.invokeEndpoint(new TicketRequest(_briroto, member, ticket2, user, ticket), false);
            }
        }
    }

    private void addCardListener(GCard card)
    {
        // Listen for events on the card
        GEventListener listener = Helpers.wrapThis(this);
        card.getActivity().addListener(listener);
    }

    private void removeCardListener(GCard card)
    {
        // Remove all refs to this card
        while (_trackedCards.decrement(card) > 0);
        GEventListener listener = Helpers.wrapThis(this);
        card.getActivity().removeListener(listener);
    }

    private void refreshCard(String cardId)
    {
        // Find the card and refresh it
        GCard card = _briroto.getCardManager().findCardByCardId(cardId);
        if (card == null)
        {
            return;
        }

        // Check to see if this card is being tracked
        int numTrackers = getNumTrackers(card);
        if (numTrackers <= 0)
        {
            return;
        }

        // Initiate a card refresh
        CardOperations cardOps = new CardOperations(_briroto, (GCardPrivate)card);
        cardOps.refresh();
    }

    private void updatePostRate()
    {
        // Nothing to do while inactive
        if (!_briroto.isActive())
        {
            return;
        }
        // The post rate is raised only while some active ticket exists; otherwise the current rate
        // is left as it is.
        if (hasActiveTickets())
        {
            // Update the post rate
            int rate = (int)_briroto.getConfigPrivate().getGetRate();
            _briroto.getServerPost().setPostRate(rate);
        }
    }

    /**
     * Uses the same 0x12 state test as sendTicketRequests and returns true on the first match
     * across all tracked cards.
     */
    public boolean hasActiveTickets()
    {
        Enumeration<GCard> en = _trackedCards.keys();
        while (en.hasMoreElements())
        {
            GCard card = en.nextElement();
            GArray<GCardMember> members = card.getMembers();
            int numMembers = members.length();
            for (int i = 0; i < numMembers; ++i)
            {
                GCardMember member = members.at(i);

                // Ignore the member associated with self
                if (member.isSelf())
                {
                    continue;
                }

                // Make sure this member has an active ticket
                GCardTicket ticket = member.getTicket();
                if (ticket != null)
                {
                    GTicket ticket2 = (GTicketPrivate)ticket.getTicket();
                    if (ticket2 != null && ((ticket2.getState() & 0x12) != 0))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
    {
        // A single network event can carry both bits, and then it triggers both ticket requests
        // and the rate update.
        if (5 == type1) 
        {
            // Handle network state change
            if ((type2 & 0x20) != 0)
            {
                sendTicketRequests();
            }
            if ((type2 & 0x80) != 0)
            {
                updatePostRate();
            }
        }
        else if (21 == type1)
        {
            if ((type2 & 4) != 0)
            {
                // Clean up if this card is being tracked
                GCard card = (GCard)target;
                // Card events for cards that are not tracked are ignored.
                int numTrackers = getNumTrackers(card);
                if (numTrackers <= 0)
                {
                    return;
                }
                removeCardListener(card);
            }
        }
        else if (23 == type1)
        {
            if ((type2 & 1) != 0)
            {
                // Refresh the card
                GCardActivity activity = (GCardActivity)target;
                refreshCard(activity.getCardId());
            }
        }
    }

    public void start(GBrirotoPrivate briroto)
    {
        // Store link to briroto object
        _briroto = briroto;

        // Start listening
        GEventListener listener = Helpers.wrapThis(this);
        _briroto.getNetworkManager().addListener(listener);
        _briroto.getCardManager().addListener(listener);
    }

    public int startTracking(GCard card)
    {
        // Start tracking the card
        Debug.log(1, "[CardTrackingManager:starTracking] card: " + Helpers.safeStr(card.getId()));
        int count = _trackedCards.increment(card);
        // Only the first tracker adds the activity listener. Later calls just raise the count, so
        // the listener is not added twice.
        if (1 == count)
        {
            // First tracker: listen for card events
            addCardListener(card);
        }

        // Schedule a post
        _briroto.getServerPost().doPost(5000);

        return count;
    }

    /**
     * Reads _briroto, so it must come after start. It also nulls _trackedCards, so tracking
     * methods cannot be used afterwards.
     */
    public void stop()
    {
        // Unhook the listeners
        GEventListener listener = Helpers.wrapThis(this);
        if (_briroto.getNetworkManager() != null)
        {
            _briroto.getNetworkManager().removeListener(listener);
        }
        if (_briroto.getCardManager() != null)
        {
            _briroto.getCardManager().removeListener(listener);
        }

        //  Clear out card tracking and the briroto link
        _trackedCards.clear();
        _trackedCards = null;
        _briroto = null;
    }

    public int stopTracking(GCard card)
    {
        // Stop tracking the card
        Debug.log(1, "[CardTrackingManager.stopTracking] card: " + Helpers.safeStr(card.getId()));
        int ret = _trackedCards.decrement(card);
        // The listener is removed only when this call takes the count to exactly 0.
        if (ret == 0)
        {
            removeCardListener(card);
        }
        return ret;
    }

    public int getNumTrackers(GCard card)
    {
        return _trackedCards.getCount(card);
    }

    public Enumeration<GCard> getTracking()
    {
        // Enumerates the keys of the live counter map rather than a snapshot.
        return _trackedCards.keys();
    }

    private GBrirotoPrivate _briroto;

    private RefCounter<GCard> _trackedCards = new RefCounter<GCard>();
}
