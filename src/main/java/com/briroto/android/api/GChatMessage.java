package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

/**
 * One message of a chat room, persisted through GPersistable.
 */
public interface GChatMessage extends GPersistable
{
    long getId();
    long getSequenceId();
    String getAuthor();
    String getContents();
    long getCreatedTime();
}
