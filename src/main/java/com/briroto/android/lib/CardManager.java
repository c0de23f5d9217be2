package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GCardType;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Owns the cards and card types known to one Briroto instance; every mutating entry point returns
 * early or fails until start() has set m_briroto, and stop() clears it again.
 */
class CardManager implements GCardManagerPrivate
{
    //=========================================================================
    // Private Classes
    //=========================================================================

    private static class CardEventListener implements GEventListener
    {
        /**
         * The listener is registered on the Briroto instance in start() and removed in stop(), so
         * m_owner stays valid only between those two calls.
         */
        public CardEventListener(CardManager owner)
        {
            // Keep a reference to our owner (the CardManager).
            m_owner = owner;
        }

        private void handleTicket(GTicketPrivate ticketPriv)
        {
            // Only process tickets that have an id.
            String inviteId = ticketPriv.getId();
            // An empty id cannot match any card ticket, since findCardMemberByTicketId also
            // rejects empty ids.
            if (Helpers.isEmpty(inviteId))
            {
                return;
            }

            // Now check to see if a self-member holds a ticket with this id.
            GCardMemberPrivate cardMemberPriv = (GCardMemberPrivate)m_owner.findCardMemberByTicketId(inviteId, true);
            if (null == cardMemberPriv)
            {
                return;
            }

            // So we found the card/ticket combo associated with this ticket.
            // Attach the ticket if it hasn't been set yet.
            GCardTicketPrivate cardTicketPriv = (GCardTicketPrivate)cardMemberPriv.getTicket();
            // Only a card ticket that has no ticket attached yet is filled in, so a second
            // notification for the same id does not re-post the update event.
            if ((null != cardTicketPriv) && (null == cardTicketPriv.getTicket()))
            {
                // The ticket hasn't been set yet, so put it in there.
                cardTicketPriv.setTicket(ticketPriv);

                // Let consumers know we were updated.
                cardMemberPriv.eventsOccurred(m_owner.m_briroto, 24, 4, cardMemberPriv);
            }
        }

        private void handleTicketRemoved(GTicket ticket)
        {
            // Check if the ticket has a card ID property.
            GPrimitive cardIdProp = ticket.getProperty(0L, Helpers.staticString("card_id"));
            if (null == cardIdProp)
            {
                return;
            }

            // Find the card, do a quick sanity check.
            GCard card = m_owner.findCardByCardId(cardIdProp.getString());
            if (null == card)
            {
                return;
            }

            // Finally, verify that the ticket removed is the same underlying
            // ticket for the self-member.
            GCardMemberPrivate self = (GCardMemberPrivate)card.getSelfMember();
            if (null == self)
            {
                return;
            }
            GCardTicket cardTicket = self.getTicket();
            if (null == cardTicket)
            {
                return;
            }
            // Compared by reference, not by id, so only the exact ticket object held by the
            // self-member is detached.
            if (ticket != cardTicket.getTicket())
            {
                return;
            }

            // OK, everything matches up. Remove the ticket from the card member.
            self.setTicket(null);
        }

        // GEventListener
        @Override
        public void eventsOccurred(GBriroto briroto, int listener, int events, Object object)
        {
            // Only events from listener 1 are handled; each branch checks one flag, so when
            // several flags are set in one call only the first matching one is handled.
            if (1 == listener)
            {
                if (0 != (events & 0x8000))
                {
                    handleTicket((GTicketPrivate)object);
                }
                else if (0 != (events & 0x10000))
                {
                    handleTicketRemoved((GTicket)object);
                }
                else if ((0 != (events & 4)) && m_owner.isSynced())
                {
                    // Refresh card types in case anything changed.
                    m_owner.handleCardTypesNotification();

                }
            }
        }

        private CardManager m_owner;
    }

    /**
     * Recurring 10 second poll for card changes, used only when card polling is enabled in the
     * config.
     */
    private static class PollingTask implements Runnable
    {
        // Static so it can also be called from setActive().
        public static void pollCards(GBrirotoPrivate briroto)
        {
            // Sync cards added or removed from other devices.
            new CardSyncJob(briroto).start();

            // Explicitly refresh each card.
            GArray<GCard> cards = briroto.getCardManager().getCards();
            int count = cards.length();
            for (int ii = 0; ii < count; ++ii)
            {
                // Refresh this card.
                GCardPrivate card = (GCardPrivate)cards.at(ii);
                new CardEventSync(briroto, card).refresh(CardEventSync.FLAG_APPLY_EVENTS);
            }
        }

        // Convenience method to reschedule the next poll task.
        private void schedulePoll()
        {
            // Kick off the recurring polling loop unless we've been canceled.
            GBriroto briroto = m_briroto;
            // m_briroto is cleared by stop(), so a null value here means the loop was canceled
            // and must not reschedule.
            if (null != briroto)
            {
                // The delay is in milliseconds: CARD_POLL_RATE reschedules every 10 seconds.
                briroto.getHandler().postDelayed(Helpers.wrapThis(this), StaticConfig.CARD_POLL_RATE);
            }
        }

        public void start(GBrirotoPrivate briroto)
        {
            // Record the briroto object and kick off our first cycle.
            m_briroto = briroto;
            schedulePoll();
        }

        public void stop()
        {
            // Stop any pending timer events.
            GBriroto briroto = m_briroto;
            if (null != briroto)
            {
                // Canceling uses the same wrapped runnable that was posted, so the pending
                // callback is removed before the reference is dropped.
                briroto.getHandler().cancel(Helpers.wrapThis(this));
                m_briroto = null;
            }
        }

        // Runnable
        @Override
        public void run()
        {
            // Make sure we're still active.
            GBrirotoPrivate briroto = m_briroto;
            // A run already queued when stop() was called still arrives here and exits without
            // polling or rescheduling.
            if (null == briroto)
            {
                return;
            }

            // Sync cards added or removed from other devices and
            // explicitly fetch all cards.
            pollCards(briroto);

            // Schedule the next time round.
            schedulePoll();
        }

        private GBrirotoPrivate m_briroto;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================

    public CardManager()
    {
        m_sink = new CommonSink(Helpers.staticString("CardManager"));
        m_cardTypes = new GVector<GCardType>();
        m_cards = new GVector<GCard>();
        m_poller = null;
        m_synced = false;
    }

    // GEventSink
    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }
    @Override
    public void associateContext(long contextId, Object context)
    {
        m_sink.associateContext(contextId, context);
    }
    @Override
    public void clearContext(long contextId)
    {
        m_sink.clearContext(contextId);
    }
    @Override
    public void deriveContext(GEventSink parent)
    {
        m_sink.deriveContext(parent);
    }
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
    }
    @Override
    public GArray<GCardType> getCardTypes()
    {
        return m_cardTypes;
    }
    @Override
    public GArray<GCard> getCards()
    {
        return m_cards;
    }
    @Override
    public Object getContext(long contextId)
    {
        return m_sink.getContext(contextId);
    }
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }
    @Override
    public GBrirotoPrivate getBriroto()
    {
        return m_briroto;
    }
    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }
    @Override
    public boolean hasContext(long contextId)
    {
        return m_sink.hasContext(contextId);
    }
    @Override
    public boolean isStarted()
    {
        return (null != m_briroto);
    }
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    // GCardManagerPrivate

    @Override
    public boolean addCard(GCardPrivate card)
    {
        // Only add cards that aren't attached to a Briroto instance yet.
        if ((null == m_briroto) || (null != card.getBriroto()))
        {
            return false;
        }

        // First, and most importantly, give the card (and its kids) a reference
        // to the Briroto instance.
        card.start(m_briroto);

        // Now, make sure the self-member is properly initialized.
        GCardMemberPrivate self = (GCardMemberPrivate)card.getSelfMember();
        // The self-member takes the local user's id so ticket lookups by self-member match this
        // user.
        if (null != self)
        {
            self.setUserId(m_briroto.getUserManager().getSelf().getId());
        }

        // Stash the card away.
        m_cards.addElement(card);

        // Remember that this user now has a card.
        m_briroto.getConfigPrivate().setCardCreated(true);

        // Notify listeners that a card was added.
        ListenerEvent.post(m_briroto,
                      Helpers.wrapThis(this),
                      21,
                      2,
                      card);

        return true;
    }

    @Override
    public boolean anyActiveTracked()
    {
        // Make sure that briroto has been started
        if (null == m_briroto)
        {
            return false;
        }

        // Pass request to CardTrackingManager
        return m_tracker.hasActiveTickets();
    }

    @Override
    public boolean createCard(GCard card)
    {
        // First make sure that we have been provided user consent before contacting the server.
        if ((null == m_briroto) || !m_briroto.getConsentManager().hasConsent())
        {
            return false;
        }

        // Verify that we have a card to create.
        if ((null == m_briroto) ||
            (null == card) || (1 != card.getState()) || (!Helpers.isEmpty(card.getId())) ||
            Helpers.isEmpty(m_briroto.getUserManager().getSelf().getId()))
        {
            return false;
        }

        // First, add the card to our list. This will give us a local version of
        // the card.
        GCardPrivate cardPriv = (GCardPrivate)card;
        // The card is added locally before the upload, so it is visible to listeners even while
        // CardPostTask is still running.
        if (!addCard(cardPriv))
        {
            return false;
        }

        // Now kick off the network task to upload the card to the server.
        new CardPostTask(m_briroto, cardPriv).start();
        return true;
    }

    @Override
    public void decodeInvite(GEventSink sink, String uri, int flags, GInvite invite)
    {
        new CardInviteCodeJob(m_briroto, sink, uri, flags, invite).start();
    }

    @Override
    public GCard findCardByCardId(String cardId)
    {
        if (Helpers.isEmpty(cardId))
        {
            return null;
        }

        int count = m_cards.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GCard card = m_cards.elementAt(ii);
            if (Helpers.safeEquals(card.getId(), cardId))
            {
                return card;
            }
        }

        return null;
    }

    @Override
    public GCardMember findCardMemberByTicketId(String ticketId, boolean selfMember)
    {
        // Empty ids return null rather than matching members whose ticket id is also empty.
        if (Helpers.isEmpty(ticketId))
        {
            return null;
        }

        GCardMember cardMember;
        int cardCount = m_cards.size();
        for (int cc = 0; cc < cardCount; ++cc)
        {
            // Grab the card.
            GCard card = m_cards.elementAt(cc);

            // Check to see how far we'll be scanning through the
            // members of the card.
            if (selfMember)
            {
                // Just check the self-member for this ticket.
                cardMember = card.getSelfMember();
                if (null != cardMember)
                {
                    GCardTicket cardTicket = cardMember.getTicket();
                    if (null != cardTicket)
                    {
                        // There is a ticket for this card member. Does it
                        // match the passed in id?
                        if (Helpers.safeEquals(ticketId, cardTicket.getTicketId()))
                        {
                            // We've found it. Return the member.
                            return cardMember;
                        }
                    }
                }
            }
            else
            {
                // Check all members for that ticket id.
                GArray<GCardMember> members = card.getMembers();
                for (int mm = 0, memberCount = members.length(); mm < memberCount; ++mm)
                {
                    // Get the member and see if it has a ticket that matches.
                    cardMember = members.at(mm);
                    GCardTicket cardTicket = cardMember.getTicket();
                    if (null != cardTicket)
                    {
                        // There is a ticket for this card member. Does it
                        // match the passed in id?
                        if (Helpers.safeEquals(ticketId, cardTicket.getTicketId()))
                        {
                            // We've found it. Return the member.
                            return cardMember;
                        }
                    }
                }
            }
        }

        // We couldn't find any member on any card with the matching ticketId.
        return null;
    }

    @Override
    public GCardType findCardTypeById(String typeId)
    {
        // Unknown type ids are never rejected: a bare CardType with just the id is created and
        // cached, so later lookups return that same object.
        int count = (null != m_cardTypes) ? m_cardTypes.length() : 0;
        for (int ii = 0; ii < count; ++ii)
        {
            GCardType type = m_cardTypes.elementAt(ii);
            if (Helpers.safeEquals(type.getId(), typeId))
            {
                return type;
            }
        }

        // Not known yet, so create and cache a type with this id.
        GCardTypePrivate type = new CardType();
        type.setId(typeId);
        m_cardTypes.addElement(type);
        return type;
    }

    @Override
    public int getNumTrackers(GCard card)
    {
        // Make sure briroto and card is not null.
        if ((null == m_briroto) || (null == card))
        {
            // -1 signals not started or no card, distinct from a real tracker count of zero.
            return -1;
        }

        // Pass request to CardTrackingManager.
        return m_tracker.getNumTrackers(card);
    }

    @Override
    public Enumeration<GCard> getTracking()
    {
        // Make sure that briroto has been started
        if (null == m_briroto)
        {
            return null;
        }

        // Pass request to CardTrackingManager
        return m_tracker.getTracking();
    }

    @Override
    public void handleCardNotification(GPrimitive cardMessage)
    {
        // Sync the card described by this notification.
        new CardEventSync(m_briroto, cardMessage).refresh(CardEventSync.FLAG_APPLY_EVENTS);
    }

    @Override
    public void handleCardsFeedNotification(GPrimitive message)
    {
        new CardJoinLeaveHandler(m_briroto, message).start();
    }

    @Override
    public void handleCardTypesNotification()
    {
        fetchCardTypes();
    }

    @Override
    public boolean joinCard(GCard card)
    {
        // Verify that we have a card to join.
        GCardPrivate cardPriv = (GCardPrivate)card;
        if ((null == m_briroto) ||
            (null == card) || (4 != card.getState()) || (Helpers.isEmpty(card.getId())) ||
            Helpers.isEmpty(cardPriv.getInviteCode()) ||
            (Helpers.isEmpty(m_briroto.getUserManager().getSelf().getId())))
        {
            return false;
        }

        // Add a new self-member to the card, then add the card to our list.
        // This will give us a local version of the card.
        cardPriv.addMember(LibFactory.createCardMember());
        if (!addCard(cardPriv))
        {
            return false;
        }

        // Now kick off the network task to join the card on the server.
        new CardInviteRequest(m_briroto, cardPriv).start();
        return true;
    }

    @Override
    public boolean removeCard(GCardPrivate card)
    {
        // Only remove cards that belong to this Briroto instance.
        if ((null == m_briroto) || (m_briroto != card.getBriroto()))
        {
            return false;
        }

        // Stop events from flowing to the card.
        card.stop();

        // Remove the card.
        m_cards.removeElement(card);
        ListenerEvent.post(m_briroto,
                      Helpers.wrapThis(this),
                      21,
                      4,
                      card);
        return true;
    }

    @Override
    public void saveCardTypes(GPrimitive typeData)
    {
        SettingsStore store = new SettingsStore();
        store.start(m_briroto, null, Helpers.staticString("card_types_v2"));
        store.save(typeData);
    }

    public static void removeCardTypes(GDirectory brirotoDir, String brirotoSalt)
    {
        String fileName = SettingsStore.buildFileName(brirotoSalt, Helpers.staticString("card_types_v2"));
        brirotoDir.deleteFile(fileName);
    }

    @Override
    public void setActive(boolean active)
    {
        // Don't do anything if we aren't going from off -> on.
        if (!active)
        {
            return;
        }

        // Grab our Briroto config.
        GConfigPrivate config = m_briroto.getConfigPrivate();

        // Refresh cards only when card refresh is enabled and polling is not.
        if (config.isCardRefreshEnabled() && !config.isCardPollingEnabled())
        {
            // Sync cards added or removed from other devices and
            // explicitly fetch all cards.
            PollingTask.pollCards(m_briroto);
        }
    }

    @Override
    public void setSynced(boolean synced)
    {
        // Note that we have completed our first sync with the server.
        // Only the first call posts an event.
        if (m_synced)
        {
            return;
        }
        m_synced = true;
        int code = (synced ? 8 : 16);
        ListenerEvent.post(m_briroto,
                Helpers.wrapThis(this),
                21,
                code, null);
    }

    @Override
    public boolean isSynced()
    {
        return m_synced;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Make sure we haven't already been started.
        if ((null != m_briroto) || (null == briroto))
        {
            return;
        }

        m_briroto = briroto;

        // Load up the card types we have cached.
        loadCardTypes();

        // Listen for and handle ticket callbacks.
        m_cardListener = new CardEventListener(Helpers.wrapThis(this));
        m_briroto.addListener(m_cardListener);

        // Kick off the tracking manager.
        m_tracker = new CardTrackingManager();
        m_tracker.start(m_briroto);

        // Sync cards that have been added or removed on other devices.
        new CardSyncJob(m_briroto).start();

        // Start manual polling if necessary and explicitly fetch all cards.
        if (m_briroto.getConfigPrivate().isCardPollingEnabled())
        {
            m_poller = new PollingTask();
            m_poller.start(m_briroto);
        }
    }

    @Override
    public int startTracking(GCard card)
    {
        // Make sure that briroto and card are not null and the card's briroto
        // matches the current briroto.
        GCardPrivate cardPriv = (GCardPrivate)card;
        if ((null == m_briroto) || (null == card) || (m_briroto != cardPriv.getBriroto()))
        {
            return -1;
        }

        return m_tracker.startTracking(card);
    }

    @Override
    public void stop()
    {
        // Make sure we've been started.
        if (null == m_briroto)
        {
            return;
        }

        // Stop the tracking manager.
        m_tracker.stop();
        m_tracker = null;

        // Stop listening for ticket callbacks.
        m_briroto.removeListener(m_cardListener);
        m_cardListener = null;

        // Stop all cards.
        while (m_cards.length() > 0)
        {
            // removeCard() needs m_briroto, so the cards are removed before m_briroto is cleared
            // below.
            int index = (m_cards.length() - 1);
            GCardPrivate card = (GCardPrivate)m_cards.elementAt(index);
            removeCard(card);
        }

        // Make sure that our polling task is stopped.
        if (null != m_poller)
        {
            m_poller.stop();
            m_poller = null;
        }

        m_briroto = null;
    }

    @Override
    public int stopTracking(GCard card)
    {
        // Make sure that briroto and card are not null and that
        // the card's briroto matches the instance associated with this
        // CardManager.
        GCardPrivate cardPriv = (GCardPrivate)card;
        if ((null == m_briroto) || (null == card) || (m_briroto != cardPriv.getBriroto()))
        {
            return -1;
        }

        return m_tracker.stopTracking(card);
    }

    //========================================================================
    // Private Methods
    //========================================================================

    private void loadCardTypes()
    {
        // Make use of the settings store class to manage card type data.
        SettingsStore store = new SettingsStore();
        store.start(m_briroto, null, Helpers.staticString("card_types_v2"));
        GPrimitive typeData = store.load();
        // With no cached type data a server fetch is started instead; otherwise the cached data is
        // applied without contacting the server.
        if (null == typeData)
        {
            fetchCardTypes();
        }
        else
        {
            new CardTypesLoader(m_briroto).refreshCardTypes(typeData);
        }
    }

    private void fetchCardTypes()
    {
        new CardTypesLoader(m_briroto).start();
    }

    //========================================================================
    // Private Data
    //========================================================================

    private CommonSink                  m_sink;             // handles event receipts and dispatching
    private GBrirotoPrivate             m_briroto;          // reference to the Briroto context
    private GVector<GCardType>          m_cardTypes;        // cached card types
    private GVector<GCard>              m_cards;            // the list of cards that this user knows about
    private CardEventListener           m_cardListener;     // a listener that waits for new tickets to come in
    private CardTrackingManager         m_tracker;          // tracks cards, ensures statuses get updated when necessary
    private PollingTask                 m_poller;           // Polling task to get card updates
    private boolean                     m_synced;           // true if first sync finished, false otherwise
}
