package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

/**
 * A condition that fires an event (and may send a ticket) when it is met.
 */
public interface GTrigger extends GPersistable
{
    String getId();
    String getName();
    int getType();
    /**
     * The ticket tied to the trigger; autoSend decides whether it goes out when the trigger fires.
     */
    GTicket getTicket();
    /**
     * When true, the ticket is sent automatically when the trigger fires.
     */
    boolean autoSend();
    /**
     * May be null when the trigger has no time limits.
     */
    GTimeConstraint getTimeConstraint();
}
