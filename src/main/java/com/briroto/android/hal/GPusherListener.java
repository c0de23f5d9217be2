package com.briroto.android.hal;

import com.briroto.android.api.GChatMessage;

/**
 * Receives the chat messages pushed on subscribed channels.
 */
public interface GPusherListener
{
    /**
     * roomId names the chat room the message was pushed for.
     */
    void messageReceived(String roomId, GChatMessage message);
}
