package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * An object that raises events to its listeners. A sink is also a listener: eventsOccurred
 * forwards the event to every registered listener, so one sink can be registered on another.
 */
public interface GEventSink extends GEventListener
{
    boolean addListener(GEventListener listener);
    boolean removeListener(GEventListener listener);
    GArray<GEventListener> getListeners();

    /**
     * Attaches a caller-owned object under id; listeners can read it back with getContext.
     */
    void associateContext(long id, Object context);
    /**
     * Removes the object that associateContext stored under that id.
     */
    void clearContext(long id);
    Object getContext(long id);
    boolean hasContext(long id);
    /**
     * The keys are the ids given to associateContext.
     */
    Enumeration<Long> getContextKeys();

    /**
     * Copies the contexts held by parent into this sink.
     */
    void deriveContext(GEventSink parent);
}
