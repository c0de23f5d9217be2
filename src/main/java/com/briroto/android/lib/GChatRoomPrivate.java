package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.core.GPersistable;
import com.briroto.android.hal.GVector;

public interface GChatRoomPrivate extends GChatRoom, GPersistable
{
    void setChatMessages(GVector<GChatMessage> messages);
    void setCreatedTime(long createdTime);
    /**
     * The last-read and current sequence numbers are set separately; markAsRead takes no number.
     */
    void setLastReadSequenceNumber(long sequenceNumber);
    void setName(String name);
    void setSequenceNumber(long sequenceNumber);
    /**
     * Takes any GChatRoom, not only the private type.
     */
    void merge(GChatRoom other);
    void addMessage(GChatMessage message);
    void markAsRead();
}
