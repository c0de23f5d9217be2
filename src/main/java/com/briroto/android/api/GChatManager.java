package com.briroto.android.api;

/**
 * Chat rooms of the user. It is an event sink for the CHAT_* bits in BrirotoEvents.
 */
public interface GChatManager extends GEventSink
{
    GChatRoom getChatRoom(String chatRoomName);
    void registerChannel(String channelName);
    void unregisterChannel(String channelName);
    /**
     * roomId is a chat room id, such as GCustomerPickup.getChatRoomId.
     */
    void sendMessage(String messageContents, String roomId);
}
