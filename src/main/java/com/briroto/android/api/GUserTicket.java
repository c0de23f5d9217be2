package com.briroto.android.api;

/**
 * A ticket together with its user and the invite it was reached through.
 */
public interface GUserTicket
{
    /**
     * The user the ticket belongs to, reached through getInvite.
     */
    GUser getUser();
    GTicket getTicket();
    GInvite getInvite();
}
