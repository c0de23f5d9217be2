package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

/**
 * A chat message text offered for quick replies.
 */
public interface GPredefinedMessage extends GPersistable
{
    long getId();
    /**
     * The text offered as a quick reply.
     */
    String getMessage();
    long getCreatedTime();
}
