/*
 * Keeps a card's activity events in step with the server and applies the changes those events
 * describe to the card's members, invites and objects. An instance is built from a push payload or
 * an existing card. refresh either fetches one member directly for a member_state_updated payload
 * or requests events; the activity's fetching flag folds overlapping requests into a single
 * follow-up fetch. With FLAG_APPLY_EVENTS, fetched events are staged into an EventBatch: removals
 * are applied at once, and changed ids are either refetched one by one or folded into a
 * CardUpdateRequest. A reference count on the batch holds back declined-request notifications
 * until each member fetch and the card update holding it have called back.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardEventSync extends CardHandler
{
    /**
     * FLAG_FETCH_LATEST requests the last 128 events (limited by lookback when enabled) instead
     * of an incremental fetch. FLAG_CLEAR_EVENTS clears stored events before adding the new ones.
     * FLAG_APPLY_EVENTS stages the fetched events and merges their changes into the card.
     */
    public static final int FLAG_FETCH_LATEST = 0x1;
    public static final int FLAG_CLEAR_EVENTS = 0x2;
    public static final int FLAG_APPLY_EVENTS = 0x4;

    /**
     * Built from a push payload; if the payload has no body, no card id or an unknown card, card
     * stays null and refresh does nothing.
     */
    public CardEventSync(GBrirotoPrivate briroto, GPrimitive data)
    {
        this.briroto = briroto;
        _cardMgr = briroto.getCardManagerPrivate();
        loadCard(data);
    }

    /**
     * Built for a known card with no payload, so refresh always goes to an event fetch.
     */
    public CardEventSync(GBrirotoPrivate briroto, GCardPrivate card)
    {
        this.briroto = briroto;
        _cardMgr = briroto.getCardManagerPrivate();
        this.card = card;
        _actv = (GCardActivityPrivate)card.getActivity();
    }

    public void refresh(int flags)
    {
        if (null == card)
        {
            return;
        }
        // If we have an update (and a type), try to perform a targeted request.
        if ((null == _data) || !tryRefreshMemberState(_data))
        {
            fetchEvents(flags);
        }
    }

    /**
     * _data is kept even when parsing stops early, but _type is read only after a non-empty card
     * id is found, and tryRefreshMemberState needs it.
     */
    private void loadCard(GPrimitive data)
    {
        // Grab update type if it exists.  If it does, we'll use it to check to
        // see if we should do intelligent updates.
        _data = data;
        GPrimitive body = data.get(Helpers.staticString("body"));
        if (null == body)
        {
            return;
        }
        String cardId = body.getString(Helpers.staticString("card_id"));
        if (Helpers.isEmpty(cardId))
        {
            return;
        }
        _type = body.getString(Helpers.staticString("type"));
        card = (GCardPrivate)_cardMgr.findCardByCardId(cardId);
        if (null == card)
        {
            return;
        }
        _actv = (GCardActivityPrivate)card.getActivity();
    }

    /**
     * Returns true when the payload was handled here, so no event fetch follows. A
     * member_state_updated payload counts as handled even when its body or member id is missing;
     * other types return false.
     */
    private boolean tryRefreshMemberState(GPrimitive data)
    {
        if (Helpers.isEmpty(_type))
        {
            return false;
        }
        if (_type.equals("member_state_updated"))
        {
            GPrimitive body = data.get(Helpers.staticString("body"));
            if (null == body)
            {
                return true;
            }
            String memberId = body.getString(Helpers.staticString("member_id"));
            if (Helpers.isEmpty(memberId))
            {
                return true;
            }
            // No batch is passed, so the listener's retain and release calls do nothing.
            MemberFetchListener listener = new MemberFetchListener(Helpers.wrapThis(this), memberId, null);
            CardMemberEndpoint job = new CardMemberEndpoint(listener, card.getId(), memberId);
            briroto.getServerPost().invokeEndpoint(job, true, true);
            return true;
        }
        return false;
    }

    private void fetchEvents(int flags)
    {
        // If we are already fetching activity, just queue that we need to refresh
        // again after we complete our current fetch operation.
        if (_actv.isFetching())
        {
            // The caller's flags are dropped here; the follow-up fetch started by onEventsFetched
            // always uses FLAG_APPLY_EVENTS alone.
            _actv.setNeedToFetch(true);
            return;
        }
        // Set the flags which control the sync operation.
        _fetchFlags = flags;
        // onEventsFetched reads these flags back when the response arrives, and the fetching flag
        // set next makes later calls queue instead of overwriting them.
        _actv.setFetching(true);

        // Constraints.
        long from = -1;
        long until = -1;
        long count = -1;
        String order = Helpers.staticString("newest");

        // If we are planning on doing a full resync, just grab the last 'n' events.
        // Otherwise, grab all events after the given latest synced event (if present).
        if ((_fetchFlags & FLAG_FETCH_LATEST) != 0)
        {
            count = StaticConfig.CARD_INITIAL_ACTIVITY_LIMIT;
            if (briroto.getCardActivityLookbackEnabled())
            {
                long diff = briroto.getCardActivityLookback();
                // from becomes the current time minus the lookback value, both as returned by
                // briroto.
                from = (briroto.getTime() - diff);
            }
        }
        else
        {
            // An incremental fetch starts from the creation time of the activity's latest synced
            // event; with none yet, from stays -1.
            GCardEvent latest = _actv.getLatestSynched();
            if (null != latest)
            {
                from = latest.getCreatedTime();
            }
        }

        // Make the call.
        EventFetchListener listener = new EventFetchListener(Helpers.wrapThis(this));
        CardActivityJob request = new CardActivityJob(listener, card, from, until, null, null, count, order);
        briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void onEventsFetched(GPrimitive data)
    {
        // Decode the event information.
        GVector<GCardEvent> toAdd = new GVector<GCardEvent>();
        CardDecoder.decodeCardEvents(toAdd, data);

        // If we are resyncing the full state, clear all of the existing events.
        if ((_fetchFlags & FLAG_CLEAR_EVENTS) != 0)
        {
            _actv.clearEvents();
        }

        // Add the events we have pulled.
        _actv.addEvents(toAdd);
        // Recomputing the latest synced event here moves the starting point of the next
        // incremental fetch.
        _actv.updateLatestSynced();

        // If we are performing a cache scrub...
        if ((_fetchFlags & FLAG_APPLY_EVENTS) != 0)
        {
            EventBatch batch = new EventBatch();
            // Walk backwards through the events (and cache them)
            for (int ii = (toAdd.size() - 1); ii >= 0; ii--)
            {
                GCardEvent event = toAdd.elementAt(ii);
                // Indexes run from last to first, so an event at a lower index is staged later. A
                // removal there drops an add or update staged earlier for the same id, and a later
                // add replaces the earlier entry in the map.
                stageEvent(event, batch);
            }

            // Release batch.
            dispatchBatch(batch);
        }

        _actv.setSynced(true);
        _actv.setFetching(false);
        // If another fetch was requested in the meantime, fetch again.
        if (_actv.needToFetch())
        {
            _actv.setNeedToFetch(false);
            // The queued refresh is incremental from the just-updated latest synced event and
            // always applies its events.
            fetchEvents(FLAG_APPLY_EVENTS);
        }
    }

    private void onFetchFailed()
    {
        // If we get a general failure, clear that we are fetching and fail
        // out the refetch flag.  If it became necessary to refetch, we'll
        // just pick it up on the next sync.
        _actv.setFetching(false);
        _actv.setNeedToFetch(false);
    }

    /**
     * Used when the server reports too many events. Clearing the fetching flags first keeps
     * fetchEvents from merely queuing. FLAG_APPLY_EVENTS is not passed, so fetched events are
     * stored without staging, while the card update uses true in the three positions dispatchBatch
     * fills for members, invites and objects.
     */
    private void resyncEvents()
    {
        // Refresh the whole card and fetch the events again.
        _actv.setFetching(false);
        _actv.setNeedToFetch(false);
        new CardUpdateRequest(briroto, card, true, true, true).start();
        fetchEvents(FLAG_FETCH_LATEST | FLAG_CLEAR_EVENTS);
    }

    private void dispatchBatch(EventBatch batch)
    {
        // The batch starts with one hold taken here, so listeners calling back during the merges
        // cannot reach zero before all fetches are issued. For example, two member fetches and a
        // card update take the count to 1, 2, 3, 4; the release below leaves 3, and the third
        // callback brings it to 0 and sends the notifications.
        retainBatch(batch);

        // Refetch changed members, invites and objects individually where only a few changed.
        boolean memberDone = mergeMembers(batch);
        boolean inviteDone = mergeInvites(batch);
        boolean objectDone = mergeObjects(batch);

        // Otherwise refresh the card asynchronously.
        if (batch.cardModified || memberDone || inviteDone || objectDone)
        {
            CardUpdateRequest update = new CardUpdateRequest(briroto, card, memberDone, inviteDone, objectDone);
            update.setListener(new SyncCompletionCallback(Helpers.wrapThis(this), batch));
            update.start();
        }
        // When nothing else took a hold, this release brings the count to zero and the
        // declined-request notifications are sent right away.
        releaseBatch(batch);
    }

    /**
     * Chooses handling by event type. Adds, updates and sharing or requesting changes are staged
     * by id for refetching. Removals and stopped requests change the card at once, declined
     * requests are kept for notifyDeclinedRequests, and any other type is ignored.
     */
    private void stageEvent(GCardEvent event, EventBatch batch)
    {
        String eventType = event.getType();
        if (eventType.equals("card_modified"))
        {
            batch.cardModified = true;
        }
        else if (eventType.equals("member_added"))
        {
            stageMemberEvent(event, batch);
        }
        else if (eventType.equals("member_removed"))
        {
            handleMemberRemoved(event, batch);
        }
        else if (eventType.equals("member_state_updated"))
        {
            stageMemberEvent(event, batch);
        }
        else if (eventType.equals("invite_added"))
        {
            stageInviteAdded(event, batch);
        }
        else if (eventType.equals("invite_removed"))
        {
            handleInviteRemoved(event, batch);
        }
        else if (eventType.equals("object_added"))
        {
            stageObjectEvent(event, batch);
        }
        else if (eventType.equals("object_updated"))
        {
            stageObjectEvent(event, batch);
        }
        else if (eventType.equals("object_removed"))
        {
            handleObjectRemoved(event, batch);
        }
        else if (eventType.equals("member_started_sharing"))
        {
            stageMemberEvent(event, batch);
        }
        else if (eventType.equals("member_stopped_sharing"))
        {
            stageMemberEvent(event, batch);
        }
        else if (eventType.equals("member_started_requesting"))
        {
            stageMemberEvent(event, batch);
        }
        else if (eventType.equals("member_stopped_requesting"))
        {
            clearMemberRequest(event, batch);
        }
        else if (eventType.equals("member_declined_request"))
        {
            batch.declinedEvents.addElement(event);
        }
    }

    private void stageInviteAdded(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }
        String inviteId = data.getString(Helpers.staticString("invite_id"));
        if (Helpers.isEmpty(inviteId))
        {
            return;
        }
        // A later add for the same invite id replaces the earlier event; only the id is used when
        // refetching.
        batch.invitesById.put(inviteId, event);
    }

    private void handleInviteRemoved(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }
        String inviteId = data.getString(Helpers.staticString("invite_id"));
        if (Helpers.isEmpty(inviteId))
        {
            return;
        }
        // Remove any pending add for this, then remove it from the card.
        batch.invitesById.remove(inviteId);
        GCardInvitePrivate invite = (GCardInvitePrivate)card.findInviteByInviteId(inviteId);
        if (null != invite)
        {
            card.removeInvite(invite);
        }
    }

    private void stageMemberEvent(GCardEvent event, EventBatch batch)
    {
        String memberId = getEventMemberId(event);
        if (Helpers.isEmpty(memberId))
        {
            return;
        }
        batch.membersById.put(memberId, event);
    }

    private void handleMemberRemoved(GCardEvent event, EventBatch batch)
    {
        String memberId = getEventMemberId(event);
        if (Helpers.isEmpty(memberId))
        {
            return;
        }
        // Remove any pending add for this, then remove it from the card.
        batch.membersById.remove(memberId);
        GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(memberId);
        if (null != member)
        {
            card.removeMember(member);
        }
    }

    /**
     * Applied at once without a refetch by clearing the member's request; a member not found on
     * the card is left alone.
     */
    private void clearMemberRequest(GCardEvent event, EventBatch batch)
    {
        String memberId = getEventMemberId(event);
        if (Helpers.isEmpty(memberId))
        {
            return;
        }
        GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(memberId);
        if (null == member)
        {
            return;
        }
        member.setRequest(null);
    }

    private void stageObjectEvent(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }
        String objectId = data.getString(Helpers.staticString("object_id"));
        if (Helpers.isEmpty(objectId))
        {
            return;
        }
        batch.objectsById.put(objectId, event);
    }

    private void handleObjectRemoved(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }
        String objectId = data.getString(Helpers.staticString("object_id"));
        if (Helpers.isEmpty(objectId))
        {
            return;
        }
        // Remove any pending add for this, then remove it from the card.
        batch.objectsById.remove(objectId);
        GCardObjectPrivate object = (GCardObjectPrivate)card.findObjectByObjectId(objectId);
        if (null != object)
        {
            card.removeObject(object);
        }
    }

    /**
     * Prefers member_id in the event data and falls back to the event's own card member id, so
     * events without data can still name a member.
     */
    private String getEventMemberId(GCardEvent event)
    {
        GPrimitive data = event.getData();
        String memberId = ((null != data) ? data.getString(Helpers.staticString("member_id")) : null);
        if (Helpers.isEmpty(memberId))
        {
            memberId = event.getCardMemberId();
        }
        return memberId;
    }

    /**
     * Finds or creates the invite, decodes the response into it, and adds it to the card only when
     * new, so an existing invite is updated in place.
     */
    private void upsertInvite(String inviteId, GPrimitive data)
    {
        GCardInvitePrivate invite = (GCardInvitePrivate)card.findInviteByInviteId(inviteId);
        boolean created = false;
        if (null == invite)
        {
            invite = LibFactory.createCardInvite();
            created = true;
        }
        CardDecoder.decodeCardInvite(invite, data);
        if (created)
        {
            card.addInvite(invite);
        }
    }

    /**
     * Same find-or-create steps as upsertInvite, applied to members.
     */
    private void upsertMember(String memberId, GPrimitive data)
    {
        GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(memberId);
        boolean created = false;
        if (null == member)
        {
            member = LibFactory.createCardMember();
            created = true;
        }
        CardDecoder.decodeCardMember(member, data);
        if (created)
        {
            card.addMember(member);
        }
    }

    /**
     * Unlike members and invites, a new object is built from the response data itself, then
     * decoded again and added.
     */
    private void upsertObject(String objectId, GPrimitive data)
    {
        GCardObjectPrivate object = (GCardObjectPrivate)card.findObjectByObjectId(objectId);
        boolean created = false;
        if (null == object)
        {
            object = CardDecoder.newCardObject(data);
            created = true;
        }
        CardDecoder.decodeCardObject(object, data);
        if (created)
        {
            card.addObject(object);
        }
    }

    /**
     * Returns true when all objects need a refresh instead. Single fetches are used only while
     * CARD_GOLDEN_RATIO times the number of changed ids is below the card's object count. Were the
     * ratio 3, two changes among ten objects give 6 < 10 and two fetches, while four give 12 and a
     * full refresh. With an empty card, even zero changes return true, since 0 < 0 fails.
     */
    private boolean mergeObjects(EventBatch batch)
    {
        // Refetch changed objects one by one when only a few changed;
        // otherwise report that all objects need a refresh.
        int objectSize = batch.objectsById.size();
        int cardSize = card.getObjects().length();
        boolean fetchIndividually = ((StaticConfig.CARD_GOLDEN_RATIO*objectSize) < cardSize);
        if (fetchIndividually)
        {
            Enumeration<String> e = batch.objectsById.keys();
            while (e.hasMoreElements())
            {
                String objectId = e.nextElement();
                ObjectFetchListener listener = new ObjectFetchListener(Helpers.wrapThis(this), objectId);
                CardObjectEndpoint job = new CardObjectEndpoint(listener, card.getId(), objectId);
                briroto.getServerPost().invokeEndpoint(job, true, true);
            }
        }
        return !fetchIndividually;
    }

    /**
     * Same rule as mergeObjects, for members; each listener also holds the batch, so the
     * declined-request notifications wait for these fetches.
     */
    private boolean mergeMembers(EventBatch batch)
    {
        // Refetch changed members one by one when only a few changed;
        // otherwise report that all members need a refresh.
        int memberSize = batch.membersById.size();
        int cardSize = card.getMembers().length();
        boolean fetchIndividually = ((StaticConfig.CARD_GOLDEN_RATIO*memberSize) < cardSize);
        if (fetchIndividually)
        {
            Enumeration<String> e = batch.membersById.keys();
            while (e.hasMoreElements())
            {
                String memberId = e.nextElement();
                MemberFetchListener listener = new MemberFetchListener(Helpers.wrapThis(this), memberId, batch);
                CardMemberEndpoint job = new CardMemberEndpoint(listener, card.getId(), memberId);
                briroto.getServerPost().invokeEndpoint(job, true, true);
            }
        }
        return !fetchIndividually;
    }

    /**
     * Same rule for invites; these listeners do not hold the batch.
     */
    private boolean mergeInvites(EventBatch batch)
    {
        // Refetch changed invites one by one when only a few changed;
        // otherwise report that all invites need a refresh.
        int inviteSize = batch.invitesById.size();
        int cardSize = card.getInvites().length();
        boolean fetchIndividually = ((StaticConfig.CARD_GOLDEN_RATIO*inviteSize) < cardSize);
        if (fetchIndividually)
        {
            Enumeration<String> e = batch.invitesById.keys();
            while (e.hasMoreElements())
            {
                String inviteId = e.nextElement();
                InviteFetchListener listener = new InviteFetchListener(Helpers.wrapThis(this), inviteId);
                CardInviteEndpoint job = new CardInviteEndpoint(listener, card.getId(), inviteId);
                briroto.getServerPost().invokeEndpoint(job, true, true);
            }
        }
        return !fetchIndividually;
    }

    /**
     * Runs only when the batch's last hold is released. For each declined request, the event's
     * member is the inviter and the decoded ticket names the invitee. A notification goes out only
     * when both are still on the card and the invitee's current request has the same invite code
     * as the declined ticket, so a request replaced since then is skipped.
     */
    private void notifyDeclinedRequests(EventBatch batch)
    {
        int max = batch.declinedEvents.size();
        for (int ii=0; ii<max; ++ii)
        {
            GCardEvent event = batch.declinedEvents.elementAt(ii);
            GCardTicket canceledTicket = CardDecoder.decodeCardTicket(event.getData());
            if (null == canceledTicket)
            {
                continue;
            }
            GEventListener inviter = card.findMemberByMemberId(event.getCardMemberId());
            if (null == inviter)
            {
                continue;
            }
            GCardMember invitee = card.findMemberByMemberId(canceledTicket.getCardMemberId());
            if (null == invitee)
            {
                continue;
            }
            GCardTicket currentRequest = invitee.getRequest();
            if ((null == currentRequest) || !Helpers.safeEquals(canceledTicket.getInviteCode(), currentRequest.getInviteCode()))
            {
                continue;
            }
            // The notification pairs the inviter with the invitee's current request, not with the
            // declined ticket.
            GCardMemberTicketPrivate refreshedState = LibFactory.createCardMemberTicket();
            refreshedState.setCardMember((GCardMemberPrivate)inviter);
            refreshedState.setCardTicket((GCardTicketPrivate)currentRequest);
            inviter.eventsOccurred(briroto, 24, 128, refreshedState);
        }
    }

    private void retainBatch(EventBatch batch)
    {
        if (null == batch)
        {
            return;
        }
        ++batch.refCount;
    }

    /**
     * Only the release that reaches zero sends notifications; a null batch from a single-member
     * refresh is ignored.
     */
    private void releaseBatch(EventBatch batch)
    {
        if (null == batch)
        {
            return;
        }
        --batch.refCount;
        if (0 == batch.refCount)
        {
            notifyDeclinedRequests(batch);
        }
    }

    private GCardManagerPrivate _cardMgr;
    private GCardActivityPrivate _actv;
    private GPrimitive _data;
    private String _type;
    /**
     * Flags of the fetch in flight, read back by onEventsFetched.
     */
    private int _fetchFlags;

    /**
     * Holds one staging pass: the last staged event per changed member, invite and object id,
     * whether a card_modified event was seen, and the declined-request events. refCount counts
     * holders that must release before notifications are sent.
     */
    private static class EventBatch implements GCommon
    {
        public EventBatch()
        {
            cardModified = false;
            membersById = new GHashtable<String,GCardEvent>();
            invitesById = new GHashtable<String,GCardEvent>();
            objectsById = new GHashtable<String,GCardEvent>();
            declinedEvents = new GVector<GCardEvent>();
            refCount = 0;
        }

        public boolean cardModified;
        public GHashtable<String, GCardEvent> membersById;
        public GHashtable<String, GCardEvent> invitesById;
        public GHashtable<String, GCardEvent> objectsById;
        public GVector<GCardEvent> declinedEvents;
        public int refCount;
    }

    private static class CardMemberEndpoint extends ServerRequestTask
    {
        /**
         * Requests one member under cards/<card id>/members/<member id>; the listener's
         * upsertMember decodes the response.
         */
        public CardMemberEndpoint(RequestListener listener, String cardId, String memberId)
        {
            this.listener = listener;
            _cardId = cardId;
            _memberId = memberId;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/members/");
            url.append(_memberId);
            return false;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        private String _cardId;
        private String _memberId;
    }

    private static class CardInviteEndpoint extends ServerRequestTask
    {
        /**
         * Same request shape for one invite under cards/<card id>/invites/<invite id>.
         */
        public CardInviteEndpoint(RequestListener listener, String cardId, String inviteId)
        {
            this.listener = listener;
            _cardId = cardId;
            _inviteId = inviteId;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/invites/");
            url.append(_inviteId);
            return false;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        private String _cardId;
        private String _inviteId;
    }

    private static class CardObjectEndpoint extends ServerRequestTask
    {
        /**
         * Same request shape for one object under cards/<card id>/objects/<object id>.
         */
        public CardObjectEndpoint(RequestListener listener, String cardId, String objectId)
        {
            this.listener = listener;
            _cardId = cardId;
            _objectId = objectId;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/objects/");
            url.append(_objectId);
            return false;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        private String _cardId;
        private String _objectId;
    }

    private static class EventFetchListener extends CardListener<CardEventSync>
    {
        /**
         * Sends the event response and errors of one fetchEvents call back to the owning sync.
         */
        public EventFetchListener(CardEventSync target)
        {
            setTarget(target);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive response)
        {
            target.onEventsFetched(response);
        }

        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // If we called back and the session isnt valid anymore, we can
            // blow out the card.  If it's just too many events, however, we
            // can just do a resync.  If it's anything else, we'll allow
            // ourself to continue to function and just try to resync later.
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
            else if (error.equals("too_many_events"))
            {
                target.resyncEvents();
            }
            else
            {
                target.onFetchFailed();
            }
        }
    }

    private static class MemberFetchListener extends CardListener<CardEventSync>
    {
        /**
         * Takes a hold on the batch when built, before the request is issued, and gives it back on
         * both success and error.
         */
        public MemberFetchListener(CardEventSync target, String memberId, EventBatch owner)
        {
            setTarget(target);
            _memberId = memberId;
            _owner = owner;
            target.retainBatch(_owner);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive response)
        {
            // The member is updated before the release, so notifications sent by that release see
            // the refreshed member.
            target.upsertMember(_memberId, response);
            target.releaseBatch(_owner);
        }

        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // Only invalid_access removes the card; the hold on the batch is given back either
            // way.
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
            target.releaseBatch(_owner);
        }

        private String _memberId;
        private EventBatch _owner;
    }

    private static class InviteFetchListener extends CardListener<CardEventSync>
    {
        public InviteFetchListener(CardEventSync target, String inviteId)
        {
            setTarget(target);
            _inviteId = inviteId;
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive response)
        {
            target.upsertInvite(_inviteId, response);
        }

        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // Only invalid_access has an effect; invite fetches take no part in the batch count.
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
        }

        private String _inviteId;
    }

    private static class ObjectFetchListener extends CardListener<CardEventSync>
    {
        public ObjectFetchListener(CardEventSync target, String objectId)
        {
            setTarget(target);
            _objectId = objectId;
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive response)
        {
            target.upsertObject(_objectId, response);
        }

        @Override
        public void onError(ServerRequestTask request, String error)
        {
            // Only invalid_access has an effect; object fetches take no part in the batch count.
            if (error.equals("invalid_access"))
            {
                target.removeDeadCard();
            }
        }

        private String _objectId;
    }

    private static class SyncCompletionCallback implements CardUpdateRequest.CardUpdateListener
    {
        /**
         * Holds the batch from the moment the card update is created until onCardUpdated, so
         * notifications wait for the refreshed card.
         */
        public SyncCompletionCallback(CardEventSync owner, EventBatch batch)
        {
            _owner = owner;
            _batch = batch;
            _owner.retainBatch(_batch);
        }

        @Override
        public void onCardUpdated(GCardPrivate card)
        {
            _owner.releaseBatch(_batch);
        }

        private CardEventSync _owner;
        private EventBatch _batch;
    }
}
