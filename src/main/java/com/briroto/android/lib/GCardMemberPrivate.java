package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;

public interface GCardMemberPrivate extends GCardMember, GCardMemberDescriptorPrivate
{
    long getCreatedTime();
    String getInviteId();
    GCardMemberDescriptor getInviter();
    long getLastModifiedTime();
    /**
     * A member is flagged while its deletion is under way.
     */
    boolean isDeleting();
    void setCreatedTime(long createdTime);
    void setDeleting(boolean deleting);
    void setInviteId(String inviteId);
    void setInviter(GCardMemberDescriptor memberInviter);
    /**
     * The request and the ticket are both GCardTicketPrivate values and are set separately.
     */
    void setRequest(GCardTicketPrivate request);
    void setLastModifiedTime(long lastModifiedTime);
    void setTicket(GCardTicketPrivate ticket);
    void start(GBrirotoPrivate briroto);
    void stop();
}
