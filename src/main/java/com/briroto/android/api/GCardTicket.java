package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A ticket shared with, or requested from, card members.
 */
public interface GCardTicket
{
    String getCardId();
    String getCardMemberId();
    String getTicketId();
    String getInviteCode();
    GTicket getTicket();
    long getCreatedTime();
    int getAspect();
    /**
     * The card members the ticket is shared with or requested from.
     */
    GArray<GCardMemberDescriptor> getCardMembers();
}
