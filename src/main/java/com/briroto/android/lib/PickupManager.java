/*
 * Tracks one customer pickup, identified by an invite code or a foreign id. It polls the server
 * for that pickup and caches the result, and it sends arrival, arrival data, hold, ETA and
 * feedback requests, reporting each outcome as a type 30 event through its own sink. start must
 * run before the request and chat methods, which return false or null until it sets mStarted,
 * because they reach the server and chat manager through mBriroto. Each request gets a listener
 * that calls back into a private apply method, which edits the cached pickup in place and fires an
 * event code. Fetched pickups also keep the chat manager registered on the pickup's chat room,
 * with registered room ids persisted in a settings store.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GCustomerPickup;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/* package */ class PickupManager implements GCustomerPickupManagerPrivate
{
    /**
     * Only builds the sink and the store; storage is not opened and nothing is loaded until start.
     */
    public PickupManager()
    {
        mEventSink = new CommonSink(Helpers.staticString("CustomerPickupManager"));
        mChatIdStore = new SettingsStore();
    }

    /**
     * start does not begin polling. An invite code or foreign id set before start starts polling
     * only after a later setActive(true) or a change of identity.
     */
    @Override
    public void start(GBriroto briroto)
    {
        mBriroto = (GBrirotoPrivate)briroto;
        mChatIdStore.openStorage(mBriroto.getContextHolder(),
                                 mBriroto.getPrefix(),
                                 null,
                                 Helpers.staticString("pickup_chat_ids"));
        mChatRoomIds = load();
        mStarted     = true;
        // Subscribes to chat events only after mBriroto is set, since the listener reads the chat
        // manager from it.
        mChatListener = new ChatListener(mBriroto);
    }

    /**
     * After stop, the request methods return false until start runs again.
     */
    @Override
    public void stop()
    {
        // The poll is cancelled before mBriroto is cleared, because cancel needs the handler from
        // it.
        if(mFetchTask != null) {
            mFetchTask.cancel();
            mFetchTask = null;
        }
        if(mChatListener != null) {
            mChatListener.stop();
            mChatListener = null;
        }
        // The settings store is closed after the last possible save from a fetch, and mBriroto is
        // cleared last.
        mChatIdStore.stop();
        mStarted = false;
        mBriroto = null;
    }

    /**
     * This method and the other sink methods down to removeListener forward to mEventSink. Only
     * eventsOccurred adds anything: it passes this manager as the event source.
     */
    @Override
    public void associateContext(long id, Object context)
    {
        mEventSink.associateContext(id, context);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return mEventSink.addListener(listener);
    }

    @Override
    public void clearContext(long id)
    {
        mEventSink.clearContext(id);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        mEventSink.deriveContext(sink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
    {
        mEventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
    }

    @Override
    public Object getContext(long id)
    {
        return mEventSink.getContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return mEventSink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return mEventSink.getListeners();
    }

    @Override
    public boolean hasContext(long id)
    {
        return mEventSink.hasContext(id);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return mEventSink.removeListener(listener);
    }

    /**
     * true only means the phase request was queued. The cached pickup becomes ARRIVED only when
     * ArrivedListener reports success.
     */
    @Override
    public boolean arrived()
    {
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.arrived] Failed to arrive. CustomerPickupManager not started.");
            return false;
        }
        if(!hasPickupIdentity()) {
            Debug.log(4, "[CustomerPickupManager.arrived] Failed to arrive. No invite code or foreign id set.");
            return false;
        }
        Debug.log(2, "[CustomerPickupManager.arrived]");
        ArrivedListener l = new ArrivedListener(Helpers.wrapThis(this));
        SetPhaseTask task = new SetPhaseTask(l, BrirotoConstants.CUSTOMER_PICKUP_PHASE_ARRIVED(), mInviteCode, mForeignId);
        mBriroto.getServerPost().invokeEndpoint(task, true);
        return true;
    }

    /**
     * FetchTask calls this on every poll tick, and callers may also call it directly. The reply
     * reaches updatePickup through FetchListener, and fetch failures fire no event.
     */
    @Override
    public boolean fetchPickup()
    {
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.fetchPickup] Failed. CustomerPickupManager not started.");
            return false;
        }
        if(!hasPickupIdentity()) {
            Debug.log(4, "[CustomerPickupManager.fetchPickup] Failed. No invite code or foreign id set.");
            return false;
        }
        Debug.log(2, "[CustomerPickupManager.fetchPickup]");
        FetchListener l = new FetchListener(Helpers.wrapThis(this));
        PickupRequestJob job = new PickupRequestJob(l, mInviteCode, mForeignId);
        mBriroto.getServerPost().invokeEndpoint(job, true);
        return true;
    }

    @Override
    public GArray<GChatMessage> getChatMessages()
    {
        // Returns null, not an empty array, when not started, or there is no pickup, no room id,
        // or no room yet.
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.getChatMessages] Failed to get messages. CustomerPickupManager not started.");
            return null;
        }
        if(mCurrentPickup == null) {
            Debug.log(4, "[CustomerPickupManager.getChatMessages] Failed to get messages. No current Pickup");
            return null;
        }
        String id = mCurrentPickup.getChatRoomId();
        if(id == null) {
            Debug.log(4, "[CustomerPickupManager.getChatMessages] Failed to get messages. Current Pickup has no chat channel id");
            return null;
        }
        // The room may be missing even when the pickup has an id, because syncChatChannels
        // registers a channel only when chat is allowed in the pickup's phase.
        GChatRoom room = mBriroto.getChatManager().getChatRoom(id);
        return room != null ? room.getChatMessages() : null;
    }

    @Override
    public boolean holdPickup()
    {
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.holdPickup] Failed to hold. CustomerPickupManager not started.");
            return false;
        }
        if(!hasPickupIdentity()) {
            Debug.log(4, "[CustomerPickupManager.holdPickup] Failed to hold. No invite code or foreign id set.");
            return false;
        }
        Debug.log(2, "[CustomerPickupManager.holdPickup]");
        HoldListener l = new HoldListener(Helpers.wrapThis(this));
        SetPhaseTask task = new SetPhaseTask(l, BrirotoConstants.CUSTOMER_PICKUP_PHASE_HOLD(), mInviteCode, mForeignId);
        mBriroto.getServerPost().invokeEndpoint(task, true);
        return true;
    }

    @Override
    public boolean sendArrivalData(GPickupArrivalData arrivalData)
    {
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.sendArrivalData] Failed to send. CustomerPickupManager not started.");
            return false;
        }
        if(!hasPickupIdentity()) {
            Debug.log(4, "[CustomerPickupManager.sendArrivalData] Failed to send. No invite code or foreign id set.");
            return false;
        }
        // The listener keeps this same arrivalData object, and on success that object, not server
        // data, is stored in the cached pickup.
        if(arrivalData == null) {
            Debug.log(4, "[CustomerPickupManager.sendArrivalData] Failed to send. arrivalData is null.");
            return false;
        }

        Debug.log(2, "[CustomerPickupManager.sendArrivalData]");
        ArrivalDataListener l = new ArrivalDataListener(Helpers.wrapThis(this), arrivalData);
        PickupArrivalRequest request = new PickupArrivalRequest(l, mInviteCode, mForeignId, arrivalData);
        mBriroto.getServerPost().invokeEndpoint(request, true);
        return true;
    }

    @Override
    public boolean sendChatMessage(String text)
    {
        // Like the server calls, the chat methods check mStarted, and they also need a cached pickup.
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.sendChatMessage] Failed to send. CustomerPickupManager not started.");
            return false;
        }
        if(mCurrentPickup == null) {
            Debug.log(4, "[CustomerPickupManager.sendChatMessage] Failed to send. No current Pickup");
            return false;
        }

        String id = mCurrentPickup.getChatRoomId();
        if(id == null) {
            Debug.log(4, "[CustomerPickupManager.sendChatMessage] Failed to send. Current Pickup has no chat channel id");
            return false;
        }

        // Even with a room id, sending is refused outside the phases isChatAllowed accepts.
        if(!isChatAllowed(mCurrentPickup)) {
            Debug.log(4, "[CustomerPickupManager.sendChatMessage] Failed to send. Sending is not allowed in the current phase");
            return false;
        }

        // Returns true once the text is handed to the chat manager; no delivery result comes back
        // here.
        mBriroto.getChatManager().sendMessage(text, id);
        return true;
    }

    @Override
    public boolean sendFeedback(int feedback, String comment, boolean canContact)
    {
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.sendFeedback] Failed to send. CustomerPickupManager not started.");
            return false;
        }
        if(!hasPickupIdentity()) {
            Debug.log(4, "[CustomerPickupManager.sendFeedback] Failed to send. No invite code or foreign id set.");
            return false;
        }
        // feedback, comment and canContact go to the server unchecked. The outcome is seen only as
        // event 2048 on success or 4096 on failure.
        Debug.log(2, "[CustomerPickupManager.sendFeedback]");
        FeedbackListener l = new FeedbackListener(Helpers.wrapThis(this));
        PickupFeedbackRequest request = new PickupFeedbackRequest(l, mInviteCode, mForeignId, feedback, comment, canContact);
        this.mBriroto.getServerPost().invokeEndpoint(request, true);
        return true;
    }

    @Override
    public void setForeignId(String foreignId)
    {
        // An equal value does nothing. A new value drops the cached pickup, so the next fetch
        // takes the first-pickup path in updatePickup. It then restarts polling with an immediate
        // fetch, or cancels polling if neither identity is left.
        if(!Helpers.safeEquals(foreignId, mForeignId)) {
            mCurrentPickup = null;
            mForeignId = foreignId;
            updateFetchTask(true);
        }
    }

    @Override
    public void setInviteCode(String inviteCode)
    {
        // Behaves like setForeignId, for the invite code.
        if(!Helpers.safeEquals(inviteCode, mInviteCode)) {
            mCurrentPickup = null;
            mInviteCode = inviteCode;
            updateFetchTask(true);
        }
    }

    @Override
    public boolean setManualETA(long millis)
    {
        if(!mStarted) {
            Debug.log(4, "[CustomerPickupManager.setManualETA] Failed to set ETA. CustomerPickupManager not started.");
            return false;
        }
        if(!hasPickupIdentity()) {
            Debug.log(4, "[CustomerPickupManager.setManualETA] Failed to set ETA. No invite code or foreign id set.");
            return false;
        }
        Debug.log(2, "[CustomerPickupManager.setManualETA]");
        // Round up to whole minutes
        long mins = (millis + 59999L) / 60000L;
        // mins is millis rounded up to whole minutes: 60000 gives 1, 60001 gives 2, 90000 gives
        // (90000 + 59999) / 60000 = 2, and 0 gives 0.
        EtaListener l = new EtaListener(Helpers.wrapThis(this), mins);
        PickupSetEtaRequest request = new PickupSetEtaRequest(l, mInviteCode, mForeignId, mins);
        mBriroto.getServerPost().invokeEndpoint(request, true);
        return true;
    }

    @Override
    public void setActive(boolean active)
    {
        // false cancels polling. true starts a fresh poll with an immediate fetch even if one is
        // already running, but only when an invite code or foreign id is set.
        updateFetchTask(active);
    }

    @Override
    public GCustomerPickup getCurrentPickup()
    {
        // null before the first successful fetch and right after the invite code or foreign id
        // changes.
        return mCurrentPickup;
    }

    @Override
    public void spreadChatEvent()
    {
        // Re-fires a chat change for the current pickup's room to this manager's listeners as code
        // 256, with the cached pickup as the object.
        fireEvent(256);
    }

    /**
     * Static, so it holds the briroto rather than the manager, and it looks up the pickup manager
     * again on every event.
     */
    private static class ChatListener implements GEventListener
    {
        public ChatListener(GBrirotoPrivate briroto)
        {
            mBriroto = briroto;

            GEventSink sink = mBriroto.getChatManager();
            if(sink != null) {
                sink.addListener(asListener());
            }
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
        {
            // Reacts only to type 31 events with any of the bits 1, 4 or 16 in 0x15 set, and it
            // treats the event object as a channel id string.
            if(31 == type && (code & 0x15) != 0) {
                String channelId = (String)object;
                GCustomerPickupManagerPrivate pickup = mBriroto.getCustomerPickupManagerPrivate();
                GCustomerPickup current = pickup.getCurrentPickup();
                if(current != null) {
                    // Events for any other channel are ignored, as are all events while no pickup
                    // is cached.
                    if(Helpers.safeEquals(channelId, current.getChatRoomId())) {
                        pickup.spreadChatEvent();
                    }
                }
            }
        }

        /**
         * Removes a freshly wrapped listener from the same chat manager that the constructor
         * subscribed to.
         */
        public void stop()
        {
            GEventSink sink = mBriroto.getChatManager();
            if(sink != null) {
                sink.removeListener(asListener());
            }
        }

        protected GEventListener asListener()
        {
            return Helpers.wrapThis(this);
        }

        private GBrirotoPrivate mBriroto;
    }

    // Polls the server for the current pickup every 15 seconds while active
    private static class FetchTask implements Runnable
    {
        /**
         * Goes through the briroto's pickup manager, so fetchPickup checks mStarted and identity
         * again. A tick that fails those checks sends nothing but is still rescheduled.
         */
        public static void requestPickup(GBrirotoPrivate briroto)
        {
            GCustomerPickupManagerPrivate pickupPrivate = briroto.getCustomerPickupManagerPrivate();
            pickupPrivate.fetchPickup();
        }

        /**
         * The first fetch runs synchronously on the caller's thread; later ones run from the
         * handler.
         */
        public void start(GBrirotoPrivate briroto)
        {
            mBriroto = briroto;
            run();
        }

        /**
         * Cancelling clears mBriroto, so a run already queued on the handler returns early and
         * does not schedule again.
         */
        public void cancel()
        {
            if(mBriroto != null) {
                mBriroto.getHandler().cancel(Helpers.wrapThis(this));
                mBriroto = null;
            }
        }

        @Override
        public void run()
        {
            // run reads mBriroto into a local, while scheduleNext reads the field again, so a
            // cancel during the fetch stops the next post.
            GBrirotoPrivate briroto = mBriroto;
            if(briroto == null) {
                return;
            }
            requestPickup(briroto);
            scheduleNext();
        }

        private void scheduleNext()
        {
            GBrirotoPrivate briroto = mBriroto;
            if(briroto != null) {
                // Re-posting itself after every run gives a fixed 15000 ms gap between the end of
                // one fetch request and the start of the next.
                briroto.getHandler().postDelayed(Helpers.wrapThis(this), 15000L);
            }
        }

        private GBrirotoPrivate mBriroto;
    }

    /**
     * Turns each fetched payload into a pickup update; fetch errors fire no event.
     */
    private static class FetchListener implements ServerRequestTask.RequestListener
    {
        public FetchListener(PickupManager manager)
        {
            mPickupManager = manager;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive data, GPrimitive meta)
        {
            mPickupManager.updatePickup(data);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive data)
        {
            // Progress data is handled exactly as success with null meta. A payload that arrives
            // as progress and then as success updates twice, but the second pass fires nothing if
            // the data is unchanged.
            onSuccess(task, data, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            // No error event for fetch failures
        }

        private PickupManager mPickupManager;
    }

    private static class ArrivedListener implements ServerRequestTask.RequestListener
    {
        public ArrivedListener(PickupManager manager)
        {
            mPickupManager = manager;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive data, GPrimitive meta)
        {
            mPickupManager.notifyArrived();
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive data)
        {
            // As in every listener here, progress runs the success path. For this listener and the
            // others that fire codes directly, a progress report followed by success fires the
            // event twice.
            onSuccess(task, data, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            // Failure fires 8, and the cached phase is left untouched.
            mPickupManager.fireEvent(8);
        }

        private PickupManager mPickupManager;
    }

    private static class FeedbackListener implements ServerRequestTask.RequestListener
    {
        public FeedbackListener(PickupManager manager)
        {
            mPickupManager = manager;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive data, GPrimitive meta)
        {
            mPickupManager.fireEvent(2048);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive data)
        {
            onSuccess(task, data, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            mPickupManager.fireEvent(4096);
        }

        private PickupManager mPickupManager;
    }

    private static class ArrivalDataListener implements ServerRequestTask.RequestListener
    {
        /**
         * Keeps the data that was sent, so it can be applied to the cached pickup only once the
         * server accepts it.
         */
        public ArrivalDataListener(PickupManager manager, GPickupArrivalData data)
        {
            owner = manager;
            arrivalData = data;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive data, GPrimitive meta)
        {
            owner.applyArrivalData(arrivalData);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive data)
        {
            onSuccess(task, data, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            owner.fireEvent(32);
        }

        private PickupManager owner;
        private GPickupArrivalData arrivalData;
    }


    private static class EtaListener implements ServerRequestTask.RequestListener
    {
        /**
         * Keeps the minutes already rounded by setManualETA, so the cached ETA matches what was
         * sent.
         */
        public EtaListener(PickupManager manager, long minutes)
        {
            owner = manager;
            eta = minutes;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive data, GPrimitive meta)
        {
            owner.applyManualEta(eta);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive data)
        {
            onSuccess(task, data, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            owner.fireEvent(2);
        }

        private PickupManager owner;
        private long eta;
    }

    private static class HoldListener implements ServerRequestTask.RequestListener
    {
        public HoldListener(PickupManager manager)
        {
            mPickupManager = manager;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive data, GPrimitive meta)
        {
            mPickupManager.applyHold();
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive data)
        {
            onSuccess(task, data, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            mPickupManager.fireEvent(1024);
        }

        private PickupManager mPickupManager;
    }

    /**
     * The cached pickup is edited only when one exists, but the event fires either way, possibly
     * carrying a null pickup. The success codes here and below (68 = 64 + 4, 80 = 64 + 16, 576 =
     * 512 + 64, 65 = 64 + 1) all include bit 64, which updatePickup fires alone when a fetched
     * pickup changes.
     */
    private void notifyArrived()
    {
        if(mCurrentPickup != null) {
            ((GCustomerPickupPrivate)mCurrentPickup).setPhase(BrirotoConstants.CUSTOMER_PICKUP_PHASE_ARRIVED());
        }
        fireEvent(68);
    }

    private void applyArrivalData(GPickupArrivalData data)
    {
        if(mCurrentPickup != null) {
            ((GCustomerPickupPrivate)mCurrentPickup).setCustomerArrivalData(data);
        }
        fireEvent(80);
    }

    private void applyHold()
    {
        if(mCurrentPickup != null) {
            ((GCustomerPickupPrivate)mCurrentPickup).setPhase(BrirotoConstants.CUSTOMER_PICKUP_PHASE_HOLD());
        }
        fireEvent(576);
    }

    private void applyManualEta(long minutes)
    {
        if(mCurrentPickup != null) {
            ((GCustomerPickupPrivate)mCurrentPickup).setManualEta(minutes);
        }
        fireEvent(65);
    }

    /**
     * The first pickup after start or after an identity change fires 192 (= 128 + 64). A later
     * pickup replaces the cache and fires 64 only if it differs, and chat channels are resynced
     * only in those two cases.
     */
    private void updatePickup(GPrimitive data)
    {
        GCustomerPickupPrivate newPickup = new CustomerPickup(data);
        if(mCurrentPickup == null) {
            mCurrentPickup = newPickup;
            syncChatChannels();
            fireEvent(192);
            return;
        }
        // Identical data fires nothing, so steady polling stays silent.
        if(!newPickup.isEqual(mCurrentPickup)) {
            mCurrentPickup = newPickup;
            syncChatChannels();
            fireEvent(64);
        }
    }

    /**
     * The allowed phases are read from mCurrentPickup while the phase is read from the argument.
     * Both callers pass mCurrentPickup, so the two agree.
     */
    private boolean isChatAllowed(GCustomerPickup pickup)
    {
        Iterable<String> chatAllowedPhases = mCurrentPickup.getChatEnabledPhases();
        String currentPickupPhase = pickup.getPhase();
        // The completed phase always allows chat, whatever the enabled-phase list holds.
        if(Helpers.safeEquals(BrirotoConstants.CUSTOMER_PICKUP_PHASE_COMPLETED(), currentPickupPhase)) {
            return true;
        }

        for(String chatAllowedPhase: chatAllowedPhases) {
            if(Helpers.safeEquals(chatAllowedPhase, currentPickupPhase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enabling replaces any running task, so two polls never run at once. Anything else cancels
     * polling.
     */
    private void updateFetchTask(boolean enable)
    {
        if(enable && hasPickupIdentity()) {
            // start() runs the first fetch right away, which needs mBriroto to be set by start().
            // Calling setInviteCode or setForeignId before start() passes a null owner, and run()
            // then does nothing.
            if(mFetchTask != null) {
                // Cancel clears the old task's owner, so a run already queued for it returns
                // without fetching or rescheduling.
                mFetchTask.cancel();
            }
            mFetchTask = new FetchTask();
            mFetchTask.start(mBriroto);
            return;
        }
        if(mFetchTask != null) {
            mFetchTask.cancel();
            mFetchTask = null;
        }
    }

    /**
     * Brings the chat manager in line with the cached pickup's room. Every stored id that differs
     * from the current room is unregistered, and the current room is registered only if the chat
     * manager lacks it and chat is allowed. Nothing happens when there is no pickup or the pickup
     * has no room id.
     */
    private void syncChatChannels()
    {
        boolean changed = false;
        GChatManager chatManager = mBriroto.getChatManager();
        if(mCurrentPickup != null) {
            String currentChannel = mCurrentPickup.getChatRoomId();
            if(currentChannel != null) {
                int count = mChatRoomIds.size();
                for(int i = 0; i < count; ++i) {
                    String otherChannel = mChatRoomIds.getString(i);
                    if(!Helpers.safeEquals(otherChannel, currentChannel)) {
                        chatManager.unregisterChannel(otherChannel);
                        changed = true;
                    }
                }
                // For a room that is not yet registered and a phase where chat is allowed,
                // setArray is called on the stored list before the current id is put into it, and
                // the channel is registered.
                if(chatManager.getChatRoom(currentChannel) == null && isChatAllowed(mCurrentPickup)) {
                    mChatRoomIds.setArray();
                    chatManager.registerChannel(currentChannel);
                    mChatRoomIds.put(currentChannel);
                    changed = true;
                }
                // Writes to the settings store only when a channel was unregistered or registered,
                // so repeated unchanged fetches cause no writes.
                if(changed) {
                    save();
                }
            }
        }
    }

    /**
     * Either identity is enough. Requests send both values as they stand, one possibly empty or
     * null.
     */
    private boolean hasPickupIdentity()
    {
        return !Helpers.isEmpty(mInviteCode) || !Helpers.isEmpty(mForeignId);
    }

    /**
     * Every manager event goes out as type 30 with the cached pickup as its object, which may be
     * null.
     */
    private void fireEvent(int code)
    {
        eventsOccurred(mBriroto, 30, code, mCurrentPickup);
    }

    /**
     * Without saved ids, starts from a new Primitive(1), so mChatRoomIds is never null after
     * start.
     */
    private GPrimitive load()
    {
        GPrimitive chatIds = mChatIdStore.load();
        return chatIds != null ? chatIds : new Primitive(1);
    }

    private void save()
    {
        mChatIdStore.save(mChatRoomIds);
    }

    /**
     * Replaced by updatePickup on each changed fetch, edited in place by the apply methods through
     * a cast to GCustomerPickupPrivate, and cleared by identity changes.
     */
    private GCustomerPickup mCurrentPickup;
    /**
     * Checked by the request and chat methods. Set only after storage is opened and ids are
     * loaded, and cleared in stop.
     */
    private boolean mStarted;
    private String mForeignId;
    private String mInviteCode;

    private FetchTask mFetchTask;
    private CommonSink mEventSink;
    /**
     * Chat room ids registered with the chat manager, kept across restarts through mChatIdStore.
     */
    private GPrimitive mChatRoomIds;
    /**
     * Opened in start and stopped in stop, so load and save are only valid in between.
     */
    private SettingsStore mChatIdStore;
    private ChatListener mChatListener;
    private GBrirotoPrivate mBriroto;
}
