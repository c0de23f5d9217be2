package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The user's own tickets, sent and received.
 */
public interface GHistoryManager
{
    GArray<GTicket> getTickets();
    GTicket findTicketByTicketId(String id);
    GTicket findTicketByInviteCode(String code);
    /**
     * simulateAddedEvents waits for this sync before it raises missed added events.
     */
    boolean isSynced();
    /**
     * With others set, tickets of other users count too.
     */
    boolean anyActive(boolean others);
    /**
     * When pre-sync events are off, raises to the listener, once synced, the added event of
     * each live ticket it missed.
     */
    void simulateAddedEvents(GEventListener listener);
    boolean isSomeoneWatching();
}
