package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicket;

public interface GCardTicketPrivate extends GCardTicket
{
    String getReference();
    /**
     * Card members are added one descriptor at a time.
     */
    void addCardMember(GCardMemberDescriptor descriptor);
    /**
     * The ticket can be set as an object or only by its id.
     */
    void setTicket(GTicketPrivate ticket);
    void setTicketId(String id);
    void setInviteCode(String code);
    void setCardId(String id);
    void setCardMemberId(String id);
    void setCreatedTime(long createdTime);
    void setReference(String reference);
}
