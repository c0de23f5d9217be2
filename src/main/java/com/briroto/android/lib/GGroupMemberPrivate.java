package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

public interface GGroupMemberPrivate extends GGroupMember
{
    /**
     * The ticket is set together with a time value.
     */
    void setTicket(GTicket ticket, long time);
    void setUser(GUser user);
    GInvite getInvite();
    String getInviteCode();
    void setInviteCode(String inviteCode);
    void setUserId(String userId);
    String getUserId();
}
