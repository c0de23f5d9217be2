/*
 * Holds one card's local state (id, name, numeric state, members, invites, objects and activity)
 * and turns the public card operations into background jobs and server requests, each given a
 * wrapped reference to this card. Most operations refuse to run unless the state is 16. start
 * attaches the owning briroto instance, starts the members and activity, and tries startSync.
 * setId and setState also try startSync, so syncing begins as soon as briroto, state 16 and a
 * non-empty id all hold. Mutators raise events through the shared CommonSink only while briroto is
 * set. stop unwinds members and invites, stops the activity, drops listeners and detaches.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Basic card object
 */
class Card implements GCardPrivate
{
    /**
     * Copied into every member, invite and the activity by setId; while it is empty startSync does
     * nothing.
     */
    private String cardId;
    private String name;
    private String inviteCode;
    /**
     * Numeric card state; 16 gates nearly every server operation, and the constructor starts it at
     * 1.
     */
    private int state;
    /**
     * Set by start and cleared by stop; while null, mutators change local state without notifying
     * listeners.
     */
    private GBrirotoPrivate briroto;
    /**
     * The member whose isSelf() returned true when it was added; the share and request methods
     * dereference it without a null check.
     */
    private GCardMemberPrivate selfMember;
    /**
     * Owns the listener list and the context entries; every event this card raises is delivered
     * through it.
     */
    private CommonSink sink;
    private long createdTime;
    private long lastModifiedTime;
    private GVector<GCardMember> members;
    private GVector<GCardInvite> invites;
    private GVector<GCardObject> objects;
    private GCardActivityPrivate activity;
    private String typeId;
    /**
     * One-shot latch set by startSync; nothing here resets it, not even stop, so a card restarted
     * after stop does not sync again.
     */
    private boolean syncStarted;
    
    /**
     * Default card.
     */
    public Card()
    {
        sink = new CommonSink(Helpers.staticString("Card"));
        // Initial state 1 is one of the two states updateName accepts, so a new card can be
        // renamed locally before it opens.
        state = 1;
        createdTime = 0L;
        lastModifiedTime = 0L;
        members = new GVector<GCardMember>();
        invites = new GVector<GCardInvite>();
        objects = new GVector<GCardObject>();
        activity = new CardActivityImpl();
        syncStarted = false;
    }

    /**
     * Creates card with the specified type and name.
     * 
     * @param typeId  A type for this card.
     * @param name    An optional name for this card.
     */
    public static GCardPrivate create(String typeId, String name)
    {
        // An empty type id yields null instead of a card.
        if (Helpers.isEmpty(typeId))
        {
            return null;
        }

        GCardPrivate result = LibFactory.createCard();
        result.setTypeId(typeId);
        result.setName(name);
        GCardMemberPrivate member = LibFactory.createCardMember();
        // Added while briroto is still null, so the member is not started and no event is
        // broadcast until start runs.
        result.addMember(member);
        return result;
    }

    /**
     * Start synchronizing the card with the server.
     */
    private void startSync()
    {
        // Checks run from cheapest to most specific, and the latch is set only after all of them
        // pass, so a failed attempt can be retried by a later start, setId or setState.
        if (syncStarted)
        {
            return;
        }
        if (briroto == null)
        {
            return;
        }
        // don't attempt to sync anything unless the card is open and has a valid card ID
        if (16 != state)
        {
            return;
        }
        if (Helpers.isEmpty(cardId))
        {   
            return;
        }
        syncStarted = true;
        // Jobs receive the wrapped reference rather than this object directly.
        GCardPrivate card                   = Helpers.wrapThis(this);
        CardUpdateRequest syncTask           = new CardUpdateRequest(briroto, card, true, true, true); 
        syncTask.start();
        // Invites queued while the card was not ready are sent here; once the card is open,
        // sendCardInvite sends new ones itself.
        int count = invites.size();
        for (int ii=0; ii<count; ++ii)
        {
            GCardInvitePrivate invite = (GCardInvitePrivate) invites.at(ii);
            (new CardInviteSendJob(briroto, card, invite)).start();
        }
        CardEventSync activitySync = new CardEventSync(briroto, card);
        // Refreshes the card's activity with its latest events.
        activitySync.refresh(CardEventSync.FLAG_FETCH_LATEST);
    }

    //-----------------------------------------------------------------------
    // GCard Methods
    //-----------------------------------------------------------------------
    @Override
    public boolean addListener(GEventListener eventListener)
    {
        return sink.addListener(eventListener);
    }

    @Override
    public boolean removeListener(GEventListener eventListener)
    {
        return sink.removeListener(eventListener);
    }

    @Override
    public boolean declineRequest(GCardTicket inviteRequest)
    {
        // Only a request for this same card id with aspect 2 is handled; anything else returns
        // false without a job.
        if (state != 16) { return false; }

        if (   (!Helpers.safeEquals(cardId, inviteRequest.getCardId()))
            || (2 != inviteRequest.getAspect()))
        {
            return false;
        }

        // Returns true once the job is started; the outcome arrives later through the job.
        GCardPrivate card = Helpers.wrapThis(this);
        (new CardInviteJob(briroto, card, (GCardTicketPrivate)inviteRequest)).sendInviteAccept();
        return true;
    }

    @Override
    public boolean acceptCardRequest(GCardInvite cardInvite)
    {
        // Rejects invites missing the invitee or the inner invite before starting the member
        // fetch.
        if (state != 16) { return false; }

        // basic validation
        if (   (null == cardInvite)
            || (null == cardInvite.getInvitee())
            || (null == cardInvite.getInvite()))
        {
            return false;
        }

        // accept the invite
        GCardPrivate card = Helpers.wrapThis(this);
        (new CardMemberFetcher(briroto, card, (GCardInvitePrivate)cardInvite)).start();
        return true;
    }

    @Override
    public boolean deleteCardInvite(GCardInvite cardInvite)
    {
        // The invite must have a non-empty id and belong to this card id.
        if (state != 16) { return false; }

        // basic validation
        if (   (null == cardInvite)
            || (Helpers.isEmpty(cardInvite.getId()))
            || (false   == Helpers.safeEquals(cardInvite.getCardId(), cardId)))
        {
            return false;
        }

        // find the inner invite and delete that from the server
        GInvite invite = cardInvite.getInvite();
        // An inner invite in state 5 is refused, as is one with no inner invite.
        if (   (null == invite)
            || (5 == invite.getState()))
        {
            return false;
        }

        GCardPrivate card                   = Helpers.wrapThis(this);
        GCardInvitePrivate cardInvitePriv   = (GCardInvitePrivate) cardInvite;
        (new CardInviteAccept(briroto, card, cardInvitePriv)).start();
        return true;
    }

    @Override
    public boolean deleteMember(GCardMember member)
    {
        // Checks run in order: non-null, present in members, not already being deleted, then card
        // state 16; the isDeleting test keeps a second removal task from starting for the same
        // member.
        if (null == member)                         { return false; }
        if (false == members.contains(member))      { return false; }

        GCardMemberPrivate memberPriv = (GCardMemberPrivate)member;
        if (memberPriv.isDeleting())                { return false; }

        if (state != 16)
        {
            return false;
        }

        GCardPrivate card = Helpers.wrapThis(this);
        (new RemoveCardMemberTask(briroto, card, memberPriv)).start();
        return true;
    }

    @Override
    public String getId()
    {
        return this.cardId;
    }

    @Override
    public long getCreatedTime()
    {
        return this.createdTime;
    }

    @Override
    public long getLastModifiedTime()
    {
        return this.lastModifiedTime;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return this.briroto;
    }

    @Override
    public String getInviteCode()
    {
        return this.inviteCode;
    }

    @Override
    public int getState()
    {
        return this.state;
    }

    @Override
    public GCardMember getSelfMember()
    {
        return this.selfMember;
    }

    @Override
    public GArray<GCardMember> getMembers()
    {
        // Returns the internal vector itself, so callers see later additions and removals.
        return members;
    }

    @Override
    public GArray<GCardInvite> getInvites()
    {
        return invites;
    }

    @Override
    public GArray<GCardObject> getObjects()
    {
        return objects;
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public GCardActivity getActivity()
    {
        return activity;
    }

    @Override
    public boolean shouldReply(GCardTicket inviteRequest)
    {
        // Requires state 16, a non-null request and a matching card id before deferring the
        // decision to CardInviteJob.
        if (state != 16) { return false; }
        if (null == inviteRequest) { return false; }
        if (false == Helpers.safeEquals(cardId, inviteRequest.getCardId())) { return false; }

        return CardInviteJob.shouldRequestInvite(Helpers.wrapThis(this), inviteRequest);
    }

    @Override
    public Object getContext(long context)
    {
        // All context storage is delegated to the sink.
        return sink.getContext(context);
    }

    @Override
    public void associateContext(long context, Object object)
    {
        sink.associateContext(context, object);
    }

    @Override
    public void clearContext(long context)
    {
        sink.clearContext(context);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public boolean hasContext(long context)
    {
        return sink.hasContext(context);
    }

    @Override
    public void deriveContext(GEventSink eventSink)
    {
        sink.deriveContext(eventSink);
    }

    @Override
    public boolean startRequesting(GCardTicket inviteRequest)
    {
        if (state != 16) { return false; }

        // basic validation
        GCardTicketPrivate request = (GCardTicketPrivate) inviteRequest;
        // The request must not yet carry a card id and must hold an inner ticket.
        if (   (null == request)
            || (null   != request.getCardId()))
        {
            return false;
        }

        if (null == request.getTicket())
        {
            return false;
        }

        GCardPrivate card = Helpers.wrapThis(this);
        (new CardInviteJob(briroto, card, request)).start();
        return true;
    }

    @Override
    public boolean startSharing(GCardTicket accessTicket)
    {
        if (state != 16) { return false; }

        // basic validation
        GCardTicketPrivate ticket = (GCardTicketPrivate) accessTicket;
        // Same preconditions as startRequesting: no card id on the ticket yet, and an inner ticket
        // present.
        if (   (null == ticket)
            || (null   != ticket.getCardId()))
        {
            return false;
        }

        if (null == ticket.getTicket())
        {
            return false;
        }

        // don't stack share tickets
        GCardTicketPrivate oldTicket = (GCardTicketPrivate) this.selfMember.getTicket();
        // If the self member already holds a ticket whose inner ticket has neither bit of 0x50
        // set, a new share is refused.
        if (null != oldTicket)
        {
            GTicket oldShare = oldTicket.getTicket();
            if (   (null != oldShare)
                && (0    == (oldShare.getState() & 0x50)))
            {
                return false;
            }
        }

        // basic capability checks for starting share
        if (false == briroto.getConsentManager().hasConsent())
        {
            // Without consent no share is started.
            return false;
        }

        GCardPrivate card = Helpers.wrapThis(this);
        (new CardTicketSender(briroto, card, ticket)).start();
        return true;
    }

    @Override
    public boolean stopRequesting()
    {
        if (state != 16) { return false; }

        // find our existing request
        GCardTicketPrivate ticket = (GCardTicketPrivate) this.selfMember.getRequest();
        // Only an existing request on the self member can be stopped.
        if (null == ticket)
        {
            return false;
        }

        GCardPrivate card = Helpers.wrapThis(this);
        (new CardInviteJob(briroto, card, ticket)).stop();
        return true;
    }

    @Override
    public boolean stopSharing()
    {
        if (state != 16) { return false; }

        // find our existing ticket
        GCardTicketPrivate ticket = (GCardTicketPrivate) this.selfMember.getTicket();
        // Returns false when the self member has no ticket at all.
        if (null == ticket)
        {
            return false;
        }
        // if the ticket is already expired, don't do anything
        GTicket glimpseTicket = ticket.getTicket();
        // Uses the same 0x50 bit test as startSharing: an inner ticket with neither bit set is
        // left alone and false is returned.
        if (   (null != glimpseTicket)
            && (0    == (glimpseTicket.getState() & 0x50)))
        {
            return false;
        }

        GCardPrivate card = Helpers.wrapThis(this);
        (new CardTicketSender(briroto, card, ticket)).stop();
        return true;
    }

    //-----------------------------------------------------------------------
    // GCardPrivate Methods
    //-----------------------------------------------------------------------
    @Override
    public void setId(String id)
    {
        // An unchanged id returns early, so members and invites are not touched again and no sync
        // attempt is made.
        if (Helpers.safeEquals(this.cardId, id))
        {
            return;
        }

        this.cardId = id;
        // Members and invites get the id one by one below, so every child carries the same id as
        // the card.
        activity.setCardId(id);

        // Push card to all members
        int count = members.size();
        for (int ii = 0; ii < count; ++ii) {
            GCardMemberPrivate member = (GCardMemberPrivate) members.elementAt(ii);
            member.setCardId(id);
        }
        
        count = invites.size();
        for (int ii = 0; ii < count; ++ii) {
            GCardInvitePrivate invite = (GCardInvitePrivate) invites.elementAt(ii);
            invite.setCardId(id);
        }
    
        // The card may have just become valid
        if (false == Helpers.isEmpty(cardId))
        {
            // A non-empty id may be the last condition startSync was waiting for.
            startSync();
        }
    }

    @Override
    public void setCreatedTime(long time)
    {
        this.createdTime = time;
    }

    @Override
    public void setLastModifiedTime(long time)
    {
        this.lastModifiedTime = time;
    }

    @Override
    public void setName(String name)
    {
        // An unchanged name returns early, so no event is raised.
        if (Helpers.safeEquals(this.name, name))
        {
            return;
        }

        this.name = name;
        
        // Before start has supplied briroto the name changes silently.
        if (null == briroto) { return; }

        // Notifies listeners with type 22, code 8 only after start has supplied briroto; before
        // that the name changes silently.
        eventsOccurred(briroto, 22, 8, Helpers.wrapThis(this));
    }

    @Override
    public void setInviteCode(String inviteCode)
    {
        this.inviteCode = inviteCode;
    }

    @Override
    public void setState(int state)
    {
        // Repeating the current state does nothing, so startSync and the event fire only on a real
        // change.
        if (state == this.state)
        {
            return;
        }
        
        this.state = state;

        // The card may have just become valid
        if (16 == state)
        {
            // startSync runs before listeners hear of the change, so jobs are already started when
            // the event arrives.
            startSync();
        }
        
        if (null == briroto) { return; }

        eventsOccurred(briroto, 22, 1, Helpers.wrapThis(this));
    }

    @Override
    public void addMember(GCardMemberPrivate member)
    {
        // The member is stamped with the current card id, which may still be null; setId updates
        // it later.
        member.setCardId(cardId);
        members.addElement(member);
        // The self reference is taken even before start, so the share and request methods can
        // reach it early.
        if (member.isSelf())
        {
            selfMember = member;
        }
        
        // Without briroto the member stays unstarted; start starts every member in the list.
        if (null == briroto) { return; }

        member.start(briroto);
        if (member.isSelf())
        {
            selfMember = member;
        }

        EventBroadcaster.broadcast(briroto, Helpers.wrapThis(this), 22, 32, member);
    }

    @Override
    public void removeMember(GCardMemberPrivate member)
    {
        // The self reference is dropped first, then the member is detached, stopped and removed.
        if (member.isSelf())
        {
            selfMember = null;
        }

        member.setCardId(null);
        member.stop();
        members.removeElement(member);
        
        if (null == briroto) { return; }

        // Event code 64 pairs with 32 for added members.
        EventBroadcaster.broadcast(briroto, Helpers.wrapThis(this), 22, 64, member);
    }

    @Override
    public void addInvite(GCardInvitePrivate invite)
    {
        // Invites added before the card has an id are stamped later by setId.
        invite.setCardId(cardId);
        invites.addElement(invite);
        
        if (null == briroto) { return; }
        EventBroadcaster.broadcast(briroto, Helpers.wrapThis(this), 22, 128, invite);
    }

    @Override
    public GCardMember findMemberByUserId(String userId)
    {
        // Linear scan in insertion order; the first match wins, and null is returned when none
        // matches.
        int count = members.size();
        for (int ii = 0; ii < count; ++ii) {
            GCardMember member = members.elementAt(ii);
            if (Helpers.safeEquals(userId, member.getUserId()))
            {
                return member;
            }
        }

        return null;
    }

    @Override
    public GCardMember findMemberByMemberId(String memberId)
    {
        int count = members.size();
        for (int ii = 0; ii < count; ++ii) {
            GCardMember member = members.elementAt(ii);
            if (Helpers.safeEquals(memberId, member.getId()))
            {
                return member;
            }
        }

        return null;
    }

    @Override
    public GCardInvite findInviteByInviteId(String inviteId)
    {
        int count = invites.size();
        for (int ii = 0; ii < count; ++ii) {
            GCardInvite invite = invites.elementAt(ii);
            if (Helpers.safeEquals(inviteId, invite.getId()))
            {
                return invite;
            }
        }

        return null;
    }

    @Override
    public void removeInvite(GCardInvitePrivate invite)
    {
        // The card id is cleared before removal so the invite no longer points at this card; event
        // code 256 pairs with 128 for added invites.
        invite.setCardId(null);
        invites.removeElement(invite);
        
        if (null == briroto) { return; }
        EventBroadcaster.broadcast(briroto, Helpers.wrapThis(this), 22, 256, invite);
    }
    
    @Override
    public void setTypeId(String typeId)
    {
        this.typeId = typeId;
    }
    
    @Override
    public String getTypeId()
    {
        return this.typeId;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // briroto must be set before members, activity and sync are started, because each of them
        // receives it.
        this.briroto = briroto;
        
        for (int ii=0; ii<members.size(); ++ii) {
            GCardMemberPrivate member = (GCardMemberPrivate) members.elementAt(ii);
            member.start(this.briroto);
        }

        // The activity is started after the members, and startSync comes last, when everything it
        // uses is ready.
        activity.start(this.briroto);

        startSync();
    }

    @Override
    public void stop()
    {
        // Removing from the end keeps the remaining indices valid; each removeMember call still
        // broadcasts because briroto is cleared last.
        while (members.size() > 0)
        {
            int lastIndex = members.size() - 1;
            GCardMemberPrivate member = (GCardMemberPrivate) members.elementAt(lastIndex);
            removeMember(member);
        }

        while (invites.size() > 0)
        {
            int lastIndex = invites.size() - 1;
            GCardInvitePrivate invite = (GCardInvitePrivate) invites.elementAt(lastIndex);
            removeInvite(invite);
        }
        
        // The activity stops only after members and invites are gone.
        activity.stop();

        // Listeners are removed after the removal events above have been delivered to them.
        sink.removeAllListeners();
        
        // Clearing briroto makes later mutators silent, but syncStarted stays set.
        this.briroto = null;
    }


    @Override
    public boolean createEvent(String type, GPrimitive data)
    {
        // Shorthand for an event with no target id.
        return createEvent(type, data, null);
    }


    @Override
    public boolean createEvent(String type, GPrimitive data, String targetId)
    {
        // Rejects null data or an empty type, then requires state 16 and consent before starting
        // the request job.
        if ((null == data) || Helpers.isEmpty(type))
        {
            return false;
        }

        if (state != 16)
        {
            return false;
        }

        // make sure we have consent
        if (false == briroto.getConsentManager().hasConsent())
        {
            return false;
        }

        GCardPrivate card = Helpers.wrapThis(this);
        (new CardRequestJob(briroto, card, type, data, targetId)).start();
        return true;
    }


    @Override
    public void addObject(GCardObject object)
    {
        // Basic validity checks
        if (null == object)
        {
            return;
        }

        // Only objects that have no server id yet can be added; an object with an id is ignored.
        if (null != object.getId())
        {
            return;
        }

        // Check that we are in a proper state
        if (state != 16)
        {
            return;
        }

        // make sure we have consent
        if (false == briroto.getConsentManager().hasConsent())
        {
            return;
        }

        // Add the object
        GCardObjectPrivate objectPriv = (GCardObjectPrivate) object;
        // The object is added locally and broadcast before the server create is started;
        // CardObjectCreate removes it again on any error other than invalid_access.
        addObjectInternal(objectPriv);

        // Create the object
        GCardPrivate card = Helpers.wrapThis(this);
        (new CardObjectCreate(briroto, card, objectPriv)).start();
    }


    @Override
    public void addObjectInternal(GCardObjectPrivate object)
    {
        // Add the object
        objects.addElement(object);
        // The object is started with the card's current ID and briroto, which may be null if the
        // card is not started.
        object.start(briroto, cardId);

        // Broadcast an event
        int type        = 22;
        // Detail 512 marks an added object, 1024 a removed one, and CardObjectCreate uses 2048
        // once the post is decoded.
        int detail      = 512;
        Object target   = object;
        eventsOccurred(briroto, type, detail, target);
    }


    @Override
    public void removeObject(GCardObject object)
    {
        // Basic validity checks
        if (null == object)
        {
            return;
        }

        // Check that we are in a proper state
        if (state != 16)
        {
            // Same gates as addObject: non-null, state 16, consent.
            return;
        }

        // make sure we have consent
        if (false == briroto.getConsentManager().hasConsent())
        {
            return;
        }

        // Nothing is removed locally here; the remover job is handed the object.
        GCardObjectPrivate objectPriv = (GCardObjectPrivate) object;

        // Remove the object
        GCardPrivate card = Helpers.wrapThis(this);
        (new CardObjectRemover(briroto, card, objectPriv)).start();
    }


    @Override
    public void removeObjectInternal(GCardObjectPrivate object)
    {
        // Remove the object
        objects.removeElement(object);
        // The object is stopped after it leaves the list, then listeners hear detail 1024.
        object.stop();

        // Broadcast an event
        int type        = 22;
        int detail      = 1024;
        Object target   = object;
        eventsOccurred(briroto, type, detail, target);
    }

    @Override
    public boolean updateName(String name)
    {
        // Only states 1 and 16 allow a rename.
        if (1 != state && 16 != state)
        {
            return false;
        }

        // An empty or unchanged name returns false.
        if (   (false == Helpers.isEmpty(name))
            && (false == Helpers.safeEquals(name, this.name)))
        {
            // Consent is checked only when briroto is set, so a card that has not been started can
            // be renamed without it.
            if ((null != briroto) && (false == briroto.getConsentManager().hasConsent()))
            {
                return false;
            }

            // The local name is set and listeners are notified before the push. Without briroto
            // the change stays local yet still returns true.
            setName(name);

            if (null == briroto)
            {
                return true;
            }

            // The activity is pushed only after the local name and event are in place.
            CardOperations pusher = new CardOperations(briroto, Helpers.wrapThis(this));
            pusher.sendActivity();
            return true;
        }

        return false;
    }

    @Override
    public boolean sendCardInvite(GCardInvite cardInvite)
    {
        // first verify that our card could reasonably send an invite
        if ((state != 1) && (state != 2) && (state != 4) && (state != 8) && (state != 16))
        {
            return false;
        }

        // verify that we can find the core invite object and that the invite is an expected "type" and "state"
        GInvite invite = cardInvite.getInvite();
        int type = invite.getType();
        // Only inner invite types 1, 2, 3, 6 and 9 are accepted.
        if (   (type != 1)
            && (type != 2)
            && (type != 3)
            && (type != 6)
            && (type != 9) )
        {
            return false;
        }

        // The inner invite must be in state 0.
        if (0 != invite.getState())
        {
            return false;
        }

        // add the invite and send it right away if the card is already open
        GCardInvitePrivate inviteInternal = (GCardInvitePrivate) cardInvite;
        // The invite is always stored; if the card is not yet started, open and given an id,
        // startSync sends it later.
        addInvite(inviteInternal);
        if (   (null   != briroto)
            && (16 == state)
            && (false == Helpers.isEmpty(cardId)))
        {
            (new CardInviteSendJob(briroto, Helpers.wrapThis(this), inviteInternal)).start();
        }

        return true;
    }
    
    @Override
    public GCardObject findObjectByObjectId(String objectId)
    {
        // Linear scan returning the first object whose id matches, or null.
        int count = objects.size();
        for (int ii = 0; ii < count; ++ii) {
            GCardObject object = objects.elementAt(ii);
            if (Helpers.safeEquals(objectId, object.getId()))
            {
                return object;
            }
        }

        return null;
    }
    
    @Override
    public boolean isAcknowledged()
    {
        // get our access to our self member
        GCardMemberPrivate selfMemberPriv = selfMember;
        // Without a self member the card never counts as acknowledged.
        if (null == selfMemberPriv)
        {
            return false;
        }
        
        // for cards with no events, just say we are acknowledged
        GCardEvent lastEvent = activity.getMostRecentEvent();
        // A card with no events counts as acknowledged.
        if (null == lastEvent)
        {
            return true;
        }

        // Otherwise do the standard comparison
        boolean result = false;
        long ourAck = selfMemberPriv.getState().getLastAcknowledgeTime();
        // Equal times count as acknowledged: an acknowledge time of 1000 against a last event
        // created at 1000 gives true, while 999 gives false.
        if (ourAck >= lastEvent.getCreatedTime()) {
            result = true;
        }
        return result;
    }
    
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object target)
    {
        // The wrapped card is passed as the event source, alongside whichever briroto the caller
        // supplied.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, target);
    }
}
