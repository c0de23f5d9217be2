package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A member of a card, with the ticket it shares and the one it requests.
 */
public interface GCardMember extends GEventSink, GCommon
{
    String getId();
    String getCardId();
    String getUserId();
    /**
     * Marks the member that GCard.getSelfMember returns.
     */
    boolean isSelf();
    GCardMemberState getState();
    GCardTicket getTicket();
    GCardTicket getRequest();
}
