/*
 * Keeps chat rooms, pending outgoing messages, per-room read positions and per-organisation
 * predefined messages for the chat feature, and reports each change through an event sink as
 * listener id 31. Callers use start first, then registerChannel, which connects the push wrapper,
 * adds an empty room, requests its history and subscribes to live messages. Server replies come
 * back through the nested callback classes into onChatRoomLoaded, onMessageSent and
 * storePredefinedMessages. Pushed messages arrive through spreadMessageReceived. Read positions go
 * to a settings store whenever a room is marked read, and are reloaded and trimmed at start.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GPusherListener;
import com.briroto.android.hal.GPusherWrapper;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

/* package */ class ChatManager implements GChatManagerPrivate {
    private interface LongComparator extends Comparator<Long> {
        // This interface defines a simple comparator for Longs.
    }

    /**
     * Returns -1, 0 or 1 by direct comparison instead of subtracting, since a - b can overflow a
     * long and give the wrong sign, for example when comparing Long.MIN_VALUE with 1.
     */
    private static class AscendingLongComparator implements LongComparator {
        public AscendingLongComparator() {}
        public int compare(Long obj1, Long obj2) {
            long a = obj1.longValue();
            long b = obj2.longValue();
            return (a < b) ? -1 : (a > b) ? 1 : 0;
        }
    }

    private static class PredefinedMessagesCallback implements ServerRequestTask.RequestListener {
        private String orgId;
        private ChatManager manager;

        public PredefinedMessagesCallback(ChatManager manager, String orgId) {
            this.manager = manager;
            this.orgId = orgId;
        }

        /**
         * Stores the reply under the org id captured at construction, because the reply data does
         * not carry it.
         */
        @Override
        public void onSuccess(ServerRequestTask request, GPrimitive data, GPrimitive settings) {
            manager.storePredefinedMessages(data, orgId);
        }

        /**
         * Progress data goes through the same store path with null settings, so each partial reply
         * replaces the org's cached list and fires the same event.
         */
        @Override
        public void onProgress(ServerRequestTask request, GPrimitive data) {
            onSuccess(request, data, null);
        }

        @Override
        public void onError(ServerRequestTask request, final String errorMessage) {
            // Failure raises event value 64 with the org id; nothing is cached, so an earlier
            // cached list for that org stays.
            manager.notifyEvent(64, orgId);
        }
    }

    private static class ChatRoomCallback implements ServerRequestTask.RequestListener {
        private String roomId;
        private ChatManager manager;

        public ChatRoomCallback(ChatManager manager, String roomId) {
            this.manager = manager;
            this.roomId = roomId;
        }

        /**
         * Sends the decoded history to the manager for the room id captured at construction, where
         * it is merged into any existing room.
         */
        @Override
        public void onSuccess(ServerRequestTask request, GPrimitive data, GPrimitive settings) {
            manager.onChatRoomLoaded(data, roomId);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive data) {
            onSuccess(request, data, null);
        }

        /**
         * A failed history request raises event value 8 with the room id; the placeholder room
         * stays registered.
         */
        @Override
        public void onError(ServerRequestTask request, String errorMessage) {
            manager.notifyEvent(8, roomId);
        }
    }

    private static class SendMessageCallback implements ServerRequestTask.RequestListener {
        private ChatManager manager;
        private String roomId;

        public SendMessageCallback(ChatManager manager, String roomId) {
            this.manager = manager;
            this.roomId = roomId;
        }

        @Override
        public void onSuccess(ServerRequestTask request, GPrimitive data, GPrimitive settings) {
            manager.onMessageSent(data, roomId);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive data) {
            onSuccess(request, data, null);
        }

        /**
         * Event value 2 reports a failed send; the pending message for the room is not cleared
         * here, so later pushed copies with the same author and contents are still suppressed.
         */
        @Override
        public void onError(ServerRequestTask request, String errorMessage) {
            manager.notifyEvent(2, roomId);
        }
    }

    /**
     * Forwards every pushed message to spreadMessageReceived, which filters duplicates and pending
     * echoes.
     */
    private static class PusherListener implements GPusherListener {
        private ChatManager manager;

        public PusherListener(ChatManager manager) {
            this.manager = manager;
        }

        @Override
        public void messageReceived(String roomId, GChatMessage message) {
            manager.spreadMessageReceived(roomId, message);
        }
    }

    private GBrirotoPrivate briroto;
    private GPusherWrapper pusher;
    private CommonSink eventSink = new CommonSink(Helpers.staticString("ChatManager"));
    /**
     * Keyed by channel or room name, the same string used to subscribe, so room ids and channel
     * names are interchangeable here.
     */
    private GHashtable<String, GChatRoom> chatRooms = new GHashtable<String, GChatRoom>();
    /**
     * Holds at most one unsent message per room; a second send before the first reply replaces the
     * entry.
     */
    private GHashtable<String, GChatMessage> pendingMessages = new GHashtable<String, GChatMessage>();
    /**
     * Last-read sequence number per room, loaded from the store at start and saved on every
     * setRoomAsRead; it outlives rooms that are unregistered.
     */
    private GHashtable<String, Long> readSequenceNumbers = new GHashtable<String, Long>();
    private GHashtable<String, GPrimitive> predefinedMessages = new GHashtable<String, GPrimitive>();

    private boolean synced = false;
    private boolean enterprise = false;

    private SettingsStore store = new SettingsStore();
    private String appName;

    public ChatManager() {}

    /**
     * Does nothing when already connected, so every register and unregister call can use it
     * freely.
     */
    private void connectPusher() {
        if (pusher.isConnected()) {
            return;
        }

        // The staging key is used only when the base URL equals this fixed string; any other base
        // URL selects the production key.
        boolean uat = (Helpers.safeEquals(briroto.getBaseUrl(), Helpers.staticString("s-api.example")));
        String prodId = Helpers.staticString("PUSHER_PRODUCTION_KEY");
        String stagingId = Helpers.staticString("PUSHER_STAGING_KEY");
        String cluster = Helpers.staticString("us2");
        String id = uat ? stagingId : prodId;

        pusher.connect(id, cluster, new PusherListener(Helpers.wrapThis(this)));
    }

    private void storePredefinedMessages(GPrimitive data, String orgId) {
        predefinedMessages.put(orgId, data);
        notifyEvent(32, orgId);
    }

    /**
     * Applies a stored read position to the freshly decoded room before merging, so the stored
     * position is kept even when the history is reloaded.
     */
    private void onChatRoomLoaded(GPrimitive data, String roomId) {
        final ChatRoom chatRoom = new ChatRoom();
        chatRoom.decode(data);

        String roomName = chatRoom.getName();
        Long lastReadSequenceNumber = readSequenceNumbers.get(roomName);
        if (lastReadSequenceNumber != null) {
            chatRoom.setLastReadSequenceNumber(lastReadSequenceNumber);
        }

        // registerChannel has already put a placeholder room here, so the usual path merges new
        // history into it; a plain put is used only if the room was removed while the request was
        // in flight.
        GChatRoomPrivate existingRoom = (GChatRoomPrivate) getChatRoom(roomId);
        if (existingRoom != null) {
            existingRoom.merge(chatRoom);
        } else {
            chatRooms.put(roomId, chatRoom);
        }
        notifyEvent(4, roomId);
    }

    /**
     * Scans from the newest message back and relies on messages being in ascending id order. For
     * ids [3, 5, 9] and target 7, it checks 9 (neither equal nor smaller), then 5 < 7, and returns
     * false without looking at 3.
     */
    private boolean hasMessage(GChatRoom room, GChatMessage message) {
        long id = message.getId();
        GArray<GChatMessage> messages = room.getChatMessages();
        for (int i = messages.length() - 1; i >= 0; --i) {
            GChatMessage existingMessage = messages.at(i);
            if (existingMessage.getId() == id)
                return true;
            if (existingMessage.getId() < id)
                return false;
        }
        return false;
    }

    /**
     * Compares author and contents only, because the locally built pending message gets no id
     * before the server replies.
     */
    private boolean isPendingMessage(String roomId, GChatMessage message) {
        GChatMessage pendingMessage = pendingMessages.get(roomId);
        if (pendingMessage == null) {
            return false;
        }
        return Helpers.safeEquals(message.getAuthor(), pendingMessage.getAuthor()) &&
                Helpers.safeEquals(message.getContents(), pendingMessage.getContents());
    }

    /**
     * Returns with nothing loaded when the store has no saved data, for example on first run.
     */
    private void loadReadSequenceNumbers() {
        final GPrimitive data = store.load();
        if (data == null) {
            return;
        }

        final GPrimitive rooms = data.get(Helpers.staticString("rooms"));
        if (rooms != null) {
            final int size = rooms.size();
            for (int i = 0; i < size; ++i) {
                final GPrimitive room = rooms.get(i);

                final String id = room.getString(Helpers.staticString("id"));
                final long sequenceNumber = room.getLong(Helpers.staticString("read_sequence_number"));
                readSequenceNumbers.put(id, sequenceNumber);
            }
        }

        // limit amount of stored sequence numbers
        final int maxCount = 512;
        // Trimming parses each room id key as a long, sorts ascending and removes the smallest
        // ones. With 515 entries, the loop removes the first 3 sorted keys, leaving 512.
        if (readSequenceNumbers.size() > maxCount) {
            final GVector<Long> sortArr = new GVector<Long>(readSequenceNumbers.size());
            Enumeration<String> enumKeys = readSequenceNumbers.keys();
            while (enumKeys.hasMoreElements()) {
                sortArr.addElement(CoreFactory.createLong(Helpers.toLong(enumKeys.nextElement())));
            }

            sortArr.sort(new AscendingLongComparator());

            for (int i = 0; i < sortArr.size() - maxCount; i++) {
                Long sequenceNumber = sortArr.elementAt(i);
                readSequenceNumbers.remove(Helpers.toString(sequenceNumber.longValue()));
            }
        }
    }

    /**
     * Rewrites the whole set each time, preferring the live room's read position over the stored
     * one, so a room that is still registered saves its current value.
     */
    private void saveReadSequenceNumbers() {
        final GPrimitive data = new Primitive(2);
        final GPrimitive rooms = new Primitive(1);

        Enumeration<String> enumKeys = readSequenceNumbers.keys();
        while (enumKeys.hasMoreElements()) {
            String id = enumKeys.nextElement();
            GPrimitive room = new Primitive(2);
            room.put(Helpers.staticString("id"), id);

            final GChatRoom chatRoom = chatRooms.get(id);
            if (chatRoom != null) {
                room.put(Helpers.staticString("read_sequence_number"), chatRoom.getLastReadSequenceNumber());
            } else {
                Long sequenceNumber = readSequenceNumbers.get(id);
                room.put(Helpers.staticString("read_sequence_number"), sequenceNumber.longValue());
            }
            rooms.put(room);
        }

        data.put(Helpers.staticString("rooms"), rooms);
        store.save(data);
    }

    /**
     * The pending entry is cleared first, so later pushed messages with the same text are no
     * longer treated as echoes.
     */
    private void onMessageSent(GPrimitive data, String roomId) {
        pendingMessages.remove(roomId);

        final ChatMessage message = new ChatMessage();
        message.decode(data);

        final GChatRoomPrivate room = (GChatRoomPrivate) getChatRoom(roomId);
        if (room != null) {
            room.addMessage(message);
        }

        // Sending counts as reading, so this marks the room read and saves read positions before
        // listeners receive event value 1.
        setRoomAsRead(roomId);

        notifyEvent(1, roomId);
    }

    private void subscribeChannel(String channelName) {
        pusher.subscribe(channelName);
    }

    private void unsubscribeChannel(String channelName) {
        pusher.unsubscribe(channelName);
    }

    // 31 is the chat manager listener id
    private void notifyEvent(int type, Object object) {
        eventsOccurred(briroto, 31, type, object);
    }

    @Override
    public boolean addListener(GEventListener listener) {
        return eventSink.addListener(listener);
    }

    @Override
    public void associateContext(long androidEvent, Object context) {
        eventSink.associateContext(androidEvent, context);
    }

    @Override
    public void clearContext(long androidEvent) {
        eventSink.clearContext(androidEvent);
    }

    @Override
    public void deriveContext(GEventSink parent) {
        eventSink.deriveContext(parent);
    }

    /**
     * Passes the wrapped manager as the event source, so listeners see this manager rather than
     * the sink.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int listenerId, int events, Object extra) {
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, listenerId, events, extra);
    }

    @Override
    public Object getContext(long androidEvent) {
        return eventSink.getContext(androidEvent);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return eventSink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return eventSink.getListeners();
    }

    @Override
    public boolean hasContext(long androidEvent) {
        return eventSink.hasContext(androidEvent);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return eventSink.removeListener(listener);
    }

    ///////////////////////
    // GChatManagerPrivate

    @Override
    public void registerChannel(String channelName) {
        // Registering a name that is already known does nothing, so duplicate calls do not cause
        // another fetch or subscription.
        final GChatRoom room = chatRooms.get(channelName);
        if (room == null) {
            connectPusher();

            final GChatRoomPrivate newRoom = new ChatRoom();
            newRoom.setName(channelName);

            chatRooms.put(channelName, newRoom);
            // Sequence number 0 asks for history from the start, because the new room has no
            // messages yet.
            fetchChatRoom(channelName, 0);
            subscribeChannel(channelName);
        }
    }

    @Override
    public void unregisterChannel(String channelName) {
        // The room is removed, but its read position stays in readSequenceNumbers and is still
        // saved.
        final GChatRoom room = chatRooms.get(channelName);
        if (room != null) {
            chatRooms.remove(channelName);
        }

        // Connects before unsubscribing, so the unsubscribe goes through a live wrapper even if
        // the connection had dropped.
        connectPusher();
        unsubscribeChannel(channelName);
    }

    @Override
    public void setRoomAsRead(String roomId) {
        if (Helpers.isEmpty(roomId)) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.setRoomAsRead failed. Empty roomId"));
            return;
        }

        final GChatRoomPrivate room = (GChatRoomPrivate) getChatRoom(roomId);
        if (room == null) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.setRoomAsRead failed. Room does not exist"));
            return;
        }

        room.markAsRead();
        // Stores the room's updated position under the room id and saves at once, so the read
        // state survives a restart.
        readSequenceNumbers.put(roomId, room.getLastReadSequenceNumber());
        saveReadSequenceNumbers();
    }

    /**
     * -1 is passed as the predefined message id when the text is free-form.
     */
    @Override
    public void sendMessage(String messageContents, String roomId) {
        sendMessage(messageContents, roomId, -1);
    }

    @Override
    public void sendMessage(String messageContents, String roomId, long predefinedMessageId) {
        if (Helpers.isEmpty(messageContents)) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.sendMessageWithCode failed. Empty message"));
            return;
        }

        if (Helpers.isEmpty(roomId)) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.sendMessageWithCode failed. Empty roomId"));
            return;
        }

        // The room must already be registered; sending to an unknown room is logged and dropped
        // without any event.
        final GChatRoom room = getChatRoom(roomId);
        if (room == null) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.sendMessageWithCode failed. Room is not yet registered"));
            return;
        }

        final GChatMessagePrivate message = new ChatMessage();
        message.setContents(messageContents);
        message.setAuthor(briroto.getUserManager().getSelf().getNickname());
        // Recorded before the request, so a push copy that arrives before the server reply is
        // recognised and skipped.
        pendingMessages.put(roomId, message);

        final SendMessageCallback callback = new SendMessageCallback(Helpers.wrapThis(this), roomId);
        final ChatMessageJob job = new ChatMessageJob(callback, message, roomId, appName, enterprise, predefinedMessageId);
        briroto.getServerPost().invokeEndpoint(job, true);
    }

    /**
     * Ignores rooms that are not registered, messages already in the room and copies of this
     * user's pending message, which onMessageSent adds instead. Only a new message raises event
     * value 16.
     */
    @Override
    public void spreadMessageReceived(String roomId, GChatMessage message) {
        final GChatRoomPrivate room = (GChatRoomPrivate) getChatRoom(roomId);
        if (room == null) {
            return;
        }
        if (hasMessage(room, message)) {
            return;
        }

        if (isPendingMessage(roomId, message)) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.pendingMessage received as event before API response"));
            return;
        }

        room.addMessage(message);
        notifyEvent(16, roomId);
    }

    /**
     * Activating asks the server for each room's messages after its current sequence number, to
     * catch up on what was missed; passing false does nothing.
     */
    @Override
    public void setActive(boolean active) {
        if (active) {
            final Enumeration<String> keys = chatRooms.keys();
            while (keys.hasMoreElements()) {
                final String roomId = keys.nextElement();
                final GChatRoom room = chatRooms.get(roomId);
                long sequenceNumber = room.getSequenceNumber();
                fetchChatRoom(roomId, sequenceNumber);
            }
        }
    }

    /**
     * Must run before any other method, because briroto and pusher stay null until this point.
     * Read positions are loaded only after the store has been opened.
     */
    @Override
    public void start(GBrirotoPrivate briroto) {
        this.briroto = briroto;
        pusher = HalFactory.createPusherWrapper();

        final GContextHolder holder = this.briroto.getContextHolder();
        store.openStorage(holder, this.briroto.getPrefix(), null,
                Helpers.staticString("chat_rooms"));

        enterprise = this.briroto.getConfig().isEnterprise();

        appName = Helpers.urlEncode(Platform.getAppName(holder.getContext()));

        loadReadSequenceNumbers();
    }

    @Override
    public void stop() {
        store.stop();
        if (pusher != null) {
            pusher.disconnect();
        }
    }

    /**
     * Order follows the hashtable's key enumeration, not registration order.
     */
    @Override
    public GArray<GChatRoom> getChatRoomList() {
        final int size = chatRooms.size();
        final GVector<GChatRoom> result = new GVector<GChatRoom>(size);
        final Enumeration<String> keys = chatRooms.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            final GChatRoom room = getChatRoom(key);
            result.addElement(room);
        }
        return result;
    }

    /**
     * Builds new decoded objects on each call; an org with nothing cached gives an empty list, not
     * null.
     */
    @Override
    public GArray<GPredefinedMessage> getPredefinedMessages(String orgId) {
        GPrimitive cache = predefinedMessages.get(orgId);
        if (cache == null) {
            return new GVector<GPredefinedMessage>();
        }
        final int size = cache.size();
        final GVector<GPredefinedMessage> result = new GVector<GPredefinedMessage>(size);
        final GArray<GPrimitive> list = cache.getArray();
        for (int i = 0; i < size; ++i) {
            final GPrimitive data = list.at(i);
            final GPersistable message = new PredefinedMessageImpl();
            message.decode(data);
            result.addElement((GPredefinedMessage) message);
        }
        return result;
    }

    @Override
    public GChatRoom getChatRoom(String chatRoomName) {
        if (chatRoomName == null) {
            return null;
        }
        return chatRooms.get(chatRoomName);
    }

    @Override
    public boolean isConnected() {
        return pusher.isConnected();
    }

    @Override
    public boolean isSynced() {
        return synced;
    }

    /**
     * The return value says whether a cached list already existed. A request is sent in every
     * case, and its reply replaces the cache later.
     */
    @Override
    public boolean fetchPredefinedMessages(String orgId) {
        if (Helpers.isEmpty(orgId)) {
            Debug.log(1,
                    Helpers.staticString("ChatManager.fetchPredefinedMessages failed. Empty org id"));
            return false;
        }

        final boolean result = (predefinedMessages.containsKey(orgId));
        final PredefinedMessagesCallback callback = new PredefinedMessagesCallback(Helpers.wrapThis(this), orgId);
        final PredefinedChatMessagesRequest request = new PredefinedChatMessagesRequest(callback, orgId);
        briroto.getServerPost().invokeEndpoint(request, true);

        return result;
    }

    /**
     * Replies go to ChatRoomCallback for this room id, so results and failures are reported per
     * room.
     */
    private void fetchChatRoom(String roomId, long sequenceNumber) {
        final ChatRoomCallback callback = new ChatRoomCallback(Helpers.wrapThis(this), roomId);
        final ChatHistoryJob job = new ChatHistoryJob(callback, roomId, sequenceNumber);
        briroto.getServerPost().invokeEndpoint(job, true);
    }
}
