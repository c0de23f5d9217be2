package com.briroto.android.api;

/**
 * Receives events raised by a GEventSink. type is one of the LISTENER_* values in BrirotoEvents
 * and code holds the event bits of that group.
 */
public interface GEventListener
{
    /**
     * briroto is the root object the event belongs to.
     */
    void eventsOccurred(GBriroto briroto, int type, int code, Object extra);
}
