package com.briroto.android.api;

/**
 * A member of a group and the ticket it shares there.
 */
public interface GGroupMember
{
    GUser getUser();
    /**
     * The ticket this member shares in the group.
     */
    GTicket getTicket();
}
