package com.briroto.android.lib;

import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GInvite;

/**
 * Setters only, apart from the modified time; everything else is read through GCardInvite.
 */
public interface GCardInvitePrivate extends GCardInvite
{
    long getLastModifiedTime();
    void setCardId(String cardId);
    void setCreatedTime(long created);
    void setId(String id);
    void setInvite(GInvite invite);
    void setInvitee(GCardMemberDescriptor invitee);
    void setInviter(GCardMemberDescriptor inviter);
    void setLastModifiedTime(long lastModified);
}
