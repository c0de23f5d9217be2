package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A named chat room with its messages and read position.
 */
public interface GChatRoom
{
    String getName();
    long getCreatedTime();
    GArray<GChatMessage> getChatMessages();
    long getSequenceNumber();
    long getLastReadSequenceNumber();
}
