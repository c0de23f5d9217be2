package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;

/**
 * Raises an event on a sink, with the sink's own listeners as its audience.
 */
class EventBroadcaster
{
    /**
     * Raises event (type, code) with target on sink, on behalf of briroto. Does nothing without a
     * sink or a briroto, as the sink's owner is then not started.
     */
    public static void broadcast(GBriroto briroto, GEventListener sink, int type, int code, Object target)
    {
        // The sink is called with briroto as the source, so both must exist before anything is
        // sent.
        if (null == briroto || null == sink)
        {
            return;
        }
        // Runs on the caller's thread, so any exception from the sink reaches the caller.
        sink.eventsOccurred(briroto, type, code, target);
    }
}
