package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Fires when the monitored ticket arrives at its destination.
 */
public interface GArrivalTrigger extends GTrigger
{
    /**
     * The ticket whose arrival at its destination fires this trigger.
     */
    GTicket getMonitoredTicket();
    GPrimitive getConfig();
}
