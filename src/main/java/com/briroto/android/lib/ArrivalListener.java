package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * Told by an arrival provider when a watched ticket has arrived at its destination.
 */
interface ArrivalListener extends GCommon
{
    /**
     * Implementations need only this method, since notifyArrival forwards to it by default.
     */
    void ticketUpdated(GTicket ticket);

    /**
     * Same as ticketUpdated; the hybrid provider reports arrivals through this name.
     */
    default void notifyArrival(GTicket ticket)
    {
        ticketUpdated(ticket);
    }
}
