package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * One event of a card's activity.
 */
public interface GCardEvent
{
    String getId();
    String getType();
    /**
     * The id of a GCardMember of the same card.
     */
    String getCardMemberId();
    long getCreatedTime();
    GPrimitive getData();
}
