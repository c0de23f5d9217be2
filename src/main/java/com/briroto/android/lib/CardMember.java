/*
 * Holds one card member's data, its ticket and its request, and passes listener and context
 * handling to a CommonSink. Between start and stop the member is live. Changing the ticket or
 * request then fires an event through the sink, and a lookup job starts when the holder has no
 * underlying ticket yet. If the member is self, its active ticket is expired when the ticket is
 * replaced or the member stops. Setters called before start, or after stop, only store the value.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardMemberState;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardMember implements GCardMemberPrivate {

    //-----------------------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------------------

    private CommonSink                  listenerSupport = new CommonSink(Helpers.staticString("CardMember"));
    /**
     * When this is empty, isSelf reports true without consulting any user.
     */
    private String                      id;
    private long                        createdTime;
    private long                        lastModifiedTime;
    private String                      userId;
    private String                      cardId;
    private String                      inviteId;
    private GCardTicketPrivate          request;
    private GCardTicketPrivate          ticket;
    /**
     * Started and stopped together with the member. Its state-changed event is installed in start.
     */
    private GCardMemberStatePrivate     state = new CardMemberState();
    private GCardMemberDescriptor       inviter;
	/**
	 * Non-null only between start and stop. Events, lookups and ticket expiry all depend on it
	 * being set.
	 */
	private GBrirotoPrivate             briroto;
	/**
	 * Only stored and returned here; nothing in this class acts on it.
	 */
	private boolean                     deleting = false;

    public CardMember() {
    }

    //-----------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------

    private void fetchRequestIfMissing() {
        // Members that are self never get an invite listener. For the others, a listener job is
        // created only when a request holder exists but carries no ticket yet.
        boolean self = isSelf();

        if (self) {
            return;
        }

        if (request != null && request.getTicket() == null) {
            GCardMemberPrivate cardMember = Helpers.wrapThis(this);
            CardInviteJob job = new CardInviteJob(briroto, cardMember, request);
            job.listenForInviteTicket();
        }
    }

    private void fetchTicketIfMissing() {
        // Unlike the request path, this runs for self members too. It looks up the ticket whenever
        // the holder has no ticket object.
        if (ticket != null && ticket.getTicket() == null) {
            GCardMemberPrivate cardMember = Helpers.wrapThis(this);
            CardTicketSender sender = new CardTicketSender(briroto, cardMember, ticket);
            sender.lookupTicket();
        }
    }

    private void expireTicket() {
        // Expiry needs a started briroto and a self member, so another user's ticket is never
        // expired from here.
        if (briroto != null && briroto.isStarted() && isSelf()) {
            if (ticket != null) {
                GTicket brirotoTicket = ticket.getTicket();

                //	If we own the ticket belonging to this card, expire it
                if (brirotoTicket != null && brirotoTicket.isActive()) {
                    brirotoTicket.expire();
                }

            }
        }
    }

    //-----------------------------------------------------------------------------------------
    // GCardMember
    //-----------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void associateContext(long key, Object context) {
        listenerSupport.associateContext(key, context);
    }

    /** {@inheritDoc} */
    @Override
    public void clearContext(long key) {
        listenerSupport.clearContext(key);
    }

    /** {@inheritDoc} */
    @Override
    public void deriveContext(GEventSink sink) {
        listenerSupport.deriveContext(sink);
    }

    /** {@inheritDoc} */
    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventDetail, Object extra) {
        // The member is wrapped, so listeners receive the wrapped form as the event source rather
        // than the raw object.
        listenerSupport.eventsOccurred(Helpers.wrapThis(this), briroto, eventType, eventDetail, extra);
    }

    /** {@inheritDoc} */
    @Override
    public String getCardId() {
        return cardId;
    }

    /** {@inheritDoc} */
    @Override
    public Object getContext(long key) {
        return listenerSupport.getContext(key);
    }

    /** {@inheritDoc} */
    @Override
    public Enumeration<Long> getContextKeys() {
        return listenerSupport.getContextKeys();
    }

    /** {@inheritDoc} */
    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public String getInviteId() {
        return inviteId;
    }

    /** {@inheritDoc} */
    @Override
    public GCardMemberDescriptor getInviter() {
        return inviter;
    }

    /** {@inheritDoc} */
    @Override
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /** {@inheritDoc} */
    @Override
    public GArray<GEventListener> getListeners() {
        return listenerSupport.getListeners();
    }

    /** {@inheritDoc} */
    @Override
    public GCardTicket getRequest() {
        return request;
    }

    /** {@inheritDoc} */
    @Override
    public GCardMemberState getState() {
        return state;
    }

    /** {@inheritDoc} */
    @Override
    public GCardTicket getTicket() {
        return ticket;
    }

    /** {@inheritDoc} */
    @Override
    public String getUserId() {
        return userId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasContext(long key) {
        return listenerSupport.hasContext(key);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSelf() {
        //	A card member without an id is treated as self
        if (Helpers.isEmpty(id)) {
            return true;
        }
        // Without a briroto, the user id cannot be resolved, so any member with an id counts as
        // not self.
        if (briroto == null) {
            return false;
        }
        GUser user = briroto.getUserManager().findOrCreateUserByUserId(userId);
        if (user == null) {
            return false;
        }
        return user.isSelf();
    }

	@Override
	public boolean isDeleting() {
		return deleting;
	}

    /** {@inheritDoc} */
    @Override
    public boolean addListener(GEventListener listener) {
        return listenerSupport.addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeListener(GEventListener listener) {
        return listenerSupport.removeListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /** {@inheritDoc} */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    /** {@inheritDoc} */
    @Override
    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

	/** {@inheritDoc} */
	@Override
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

    /** {@inheritDoc} */
    @Override
    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    /** {@inheritDoc} */
    @Override
    public void setInviter(GCardMemberDescriptor memberInviter) {
        this.inviter = memberInviter;
    }

    /** {@inheritDoc} */
    @Override
    public void setRequest(GCardTicketPrivate request) {
        // The identity check makes setting the same object a no-op, so no duplicate event is
        // fired.
        if (request == this.request) return;

        // If we already have a request set clear it before setting the new one
        if (this.request != null && request != null) {
            // The recursive call with null clears the old request first. When request A is
            // replaced by B, listeners get the detail-32 event for the removal, then the detail-16
            // event for B.
            setRequest(null);
        }

        this.request = request;

        // Before start, the request is stored without any event. start later calls
        // fetchRequestIfMissing for it.
        if (briroto == null) return;

        GCardMemberPrivate cardMember = Helpers.wrapThis(this);
        if (this.request != null) {
            eventsOccurred(briroto, 24, 16, cardMember);
        } else {
            eventsOccurred(briroto, 24, 32, cardMember);
        }

        // The lookup runs after listeners are told, and only when the new request has no ticket
        // object.
        fetchRequestIfMissing();
    }
    
    /** {@inheritDoc} */
    @Override
    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /** {@inheritDoc} */
    @Override
    public void setTicket(GCardTicketPrivate ticket) {
        // Reassigning the same holder skips both expiry and events.
        if (ticket == this.ticket) return;

        // If we already have a ticket set expire it before setting the new one
        if (this.ticket != null && ticket != null) {
            // Replacing ticket A with B goes through null first. That inner call expires A and
            // fires the detail-2 event, and the outer call then fires the detail-1 event for B.
            setTicket(null);
        }

        // Runs while this.ticket still points to the outgoing ticket. In the replacement path the
        // inner call has already cleared it, so this call does nothing.
        expireTicket();
        this.ticket = ticket;

        // Before start the ticket is only stored; start performs the lookup later.
        if (briroto == null) return;

        GCardMemberPrivate member = Helpers.wrapThis(this);
        if (this.ticket != null) {
            eventsOccurred(briroto, 24, 1, member);
        } else {
            eventsOccurred(briroto, 24, 2, member);
        }

        // Looks up the underlying ticket after the event when the new holder has none.
        fetchTicketIfMissing();
    }

    /** {@inheritDoc} */
    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    //-----------------------------------------------------------------------------------------
    // GPrivateSource
    //-----------------------------------------------------------------------------------------

	/** {@inheritDoc} */
    @Override
    public void start(GBrirotoPrivate briroto) {
        // Start the state object
        this.briroto = briroto;
        // briroto is assigned first because the fetch helpers and setters below rely on it being
        // set.
        this.state.start(briroto);

        // Route any state events directly to our listeners
        GCardMember cardMember = Helpers.wrapThis(this);

        // State changes are reported to this member's listeners as event type 24, detail 256, with
        // the wrapped member as both source and payload.
        ListenerEvent event = new ListenerEvent
            (cardMember,
             24,
             256,
             cardMember);
        state.setStateChangedEvent(event);

        // These pick up a ticket or request assigned before start, when the null briroto made the
        // setters skip the lookups.
        fetchTicketIfMissing();
        fetchRequestIfMissing();
    }

	/** {@inheritDoc} */
    @Override
    public void stop() {
        // Expiry runs while briroto is still set; after it is cleared below expireTicket would do
        // nothing.
        expireTicket();
        // The state is stopped before listeners are removed.
        state.stop();

        // The references are cleared after expiry, because expireTicket needs both the ticket and
        // briroto. Once briroto is null, later setters go back to storing silently.
        listenerSupport.removeAllListeners();
        ticket = null;
        request = null;
        briroto = null;
    }
}
