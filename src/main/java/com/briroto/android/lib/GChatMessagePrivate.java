package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;

public interface GChatMessagePrivate extends GChatMessage
{
    boolean isAgent();
    void setId(long id);
    void setAuthor(String author);
    void setCreatedTime(long createdTime);
    /**
     * The sequence id is separate from the message id, and both are longs.
     */
    void setSequenceId(long sequenceId);
    void setContents(String contents);
}
