package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;

/**
 * The owner of a ticket's list (the history manager, or a user for the tickets it watches), told when
 * the list order or a ticket's invites change.
 */
public interface GTicketParent
{
    void orderChanged();
    /**
     * Each invite call names both the ticket and the invite, so one parent can hold many tickets.
     */
    void inviteCreated(GTicket ticket, GInvite invite);
    void inviteRemoved(GTicket ticket, GInvite invite);
}
