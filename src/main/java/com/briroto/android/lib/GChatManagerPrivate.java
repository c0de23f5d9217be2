package com.briroto.android.lib;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.GArray;

public interface GChatManagerPrivate extends GChatManager
{
    void setRoomAsRead(String roomId);
    /**
     * predefinedMessageId is a long and is sent with the text to the room named by roomId.
     */
    void sendMessage(String messageContents, String roomId, long predefinedMessageId);
    void spreadMessageReceived(String roomId, GChatMessage message);
    void setActive(boolean active);
    void start(GBrirotoPrivate briroto);
    void stop();
    GArray<GChatRoom> getChatRoomList();
    /**
     * Predefined messages are kept per org id, and fetchPredefinedMessages takes the same id.
     */
    GArray<GPredefinedMessage> getPredefinedMessages(String orgId);
    boolean isConnected();
    boolean isSynced();
    boolean fetchPredefinedMessages(String orgId);
}
