package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Plain data holders passed between the lib's endpoints and managers.
 */
class InternalStructs
{
    /**
     * The tickets a history sync received from the server, in server order and keyed by id.
     */
    public static class SyncResult
    {
        /**
         * Fill both fields together; each ticket in the list should also be in the map under its
         * id.
         */
        public GVector<GTicketPrivate> tickets;
        public GHashtable<String, GTicketPrivate> ticketsById;
        // Tickets expiring before this time were not requested, so the sync says nothing of them.
        public long expireLowerBound;
        // Newest invite view or creation time on the user's own tickets; 0 when none was seen.
        public long lastViewTime;

        public SyncResult()
        {
            tickets = new GVector<GTicketPrivate>();
            ticketsById = new GHashtable<String, GTicketPrivate>();
            // A zero bound excludes no ticket that expires at a non-negative time.
            expireLowerBound = 0L;
            lastViewTime = 0L;
        }
    }
}
