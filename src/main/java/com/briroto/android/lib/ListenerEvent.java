package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Event that delivers one listener callback later on the Briroto handler.
 */
class ListenerEvent implements GEvent
{
    /**
     * Constructor.
     */
    public ListenerEvent(GEventListener listener, int eventType, int eventArg, GCommon obj)
    {
        // Initialize state
        _listener = listener;
        _eventType = eventType;
        _eventArg = eventArg;
        _object = obj;
    }

    /**
     * Creates and posts an event.
     */
    public static void post(GBriroto briroto, GEventListener listener, int eventType, int eventArg, GCommon obj)
    {
        GEvent event = new ListenerEvent(listener, eventType, eventArg, obj);
        // Delivery is deferred to the handler and skipped if Briroto has stopped by then.
        briroto.getHandler().post(new EventRunnable(briroto, event));
    }

    ////////////////////////////////////////////////////////////////////////
    // GEvent Interface
    ////////////////////////////////////////////////////////////////////////

    /**
     * Sends inner event through callback.
     */
    public void send(GBriroto briroto)
    {
        // Call the event listener
        _listener.eventsOccurred(briroto, _eventType, _eventArg, _object);
    }

    /**
     * Runnable posted to the handler that checks Briroto is still started before sending the
     * event.
     */
    private static class EventRunnable implements Runnable
    {
        public EventRunnable(GBriroto briroto, GEvent event)
        {
            // Initialize state
            _briroto = briroto;
            _event = event;
        }

        public void run()
        {
            // If briroto is started, send event
            if (_briroto.isStarted()) {
                _event.send(_briroto);
            }
        }

        private GEvent _event;
        private GBriroto _briroto;
    }

    /**
     * Arbitrary integer to receive from callback.
     */
    private int _eventArg;

    /**
     * Instance that should receive callback.
     */
    private GEventListener _listener;

    /**
     * Object with reference info.
     */
    private GCommon _object;

    /**
     * Event type that can be passed to callback.
     */
    private int _eventType;
}
