/*
 * Manages an ordered, duplicate-free listener list and a map of context objects keyed by long, and
 * delivers events to every listener on the main thread of the core's handler. While the dispatch
 * loop runs, _dispatching is set and each add or remove is queued in _pendingMods. The queue is
 * applied in order once the loop ends, so changes made through this class never alter the list
 * mid-iteration. Calls from a background thread or from inside a dispatch are reposted as
 * EventsOccurredTask, which later calls the sink's four-argument eventsOccurred. deriveContext
 * copies another sink's context entries into this map.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Internal helper class for sharing pieces of implementation of
 * event notification and listener support.
 *
 */
public class CommonSink implements GCommon
{
    /**
     * Action codes stored in PendingListenerChange and replayed after a dispatch.
     */
    private static final int ACTION_ADD = 1;
    private static final int ACTION_REMOVE = 2;

    public CommonSink(String name)
    {
        _name = name;
        _listeners = new GVector<GEventListener>();
        _dispatching = false;
        _pendingMods = new GVector<PendingListenerChange>();
        _contextMap = new GHashtable<Long, Object>();
    }

    /**
     * Equal hash codes are checked before equals as a cheap filter; a listener equal to one
     * already present is rejected with a warning and false, so each listener appears at most once.
     */
    private boolean addListenerCore(GEventListener listener)
    {
        int newHash = listener.hashCode();
        int size = _listeners.size();

        for (int ii = 0; ii < size; ++ii) {
            GEventListener current = _listeners.elementAt(ii);
            if ((current.hashCode() == newHash) && current.equals(listener)) {
                Debug.log(Debug.WARNING, "[CommonSink.addListenerCore] Trying to subscribe the same listener " + listener.toString() + " on " + _name);
                return false;
            }
        }

        _listeners.addElement(listener);
        return true;
    }

    public boolean addListener(GEventListener listener)
    {
        if (null == listener) {
            return false;
        }

        // While dispatching, the add is queued and true is returned even if the later replay finds
        // a duplicate and drops it.
        if (_dispatching) {
            _pendingMods.addElement(new PendingListenerChange(listener, ACTION_ADD));
        } else {
            return addListenerCore(listener);
        }

        return true;
    }

    public void deriveContext(GEventSink source)
    {
        // Entries are copied key by key, so a key already present here is overwritten with the
        // source's value.
        Enumeration<Long> keys = source.getContextKeys();
        while (keys.hasMoreElements()) {
            Long key = keys.nextElement();
            _contextMap.put(key, source.getContext(key));
        }
    }

    /**
     * Delivery always happens on the briroto handler's main thread. A call from a background
     * thread, or a nested call made during dispatch, is reposted instead of run inline. Nothing is
     * delivered when there are no listeners or briroto is null.
     */
    public void eventsOccurred(GEventSink instance, GBriroto briroto, int type, int code, Object extra)
    {
        if (0 == _listeners.size()) {
            return;
        }

        if (null == briroto) {
            return;
        }

        if (!briroto.getHandler().isMainThread()) {
            Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] Listener fired event on background " + Helpers.toString(type));
            // The posted task calls the four-argument eventsOccurred on instance rather than on
            // this object directly.
            briroto.getHandler().post(new EventsOccurredTask(instance, briroto, type, code, extra));
            return;
        }

        if (_dispatching) {
            Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] Reentrant event was detected on " + _name + " listener: " + Helpers.toString(type) + " events: " + Helpers.toString(code));
            // Posting defers the nested event until the running dispatch has finished and its
            // pending changes are applied.
            briroto.getHandler().post(new EventsOccurredTask(instance, briroto, type, code, extra));
            return;
        }

        eventsOccurred(briroto, type, code, extra);
    }

    public boolean removeAllListeners()
    {
        // Removals are queued only for listeners present now. Example: with list [A] and queue
        // [add B], this queues remove A, so the replay leaves [B].
        if (_dispatching) {
            int size = _listeners.size();
            for (int ii = 0; ii < size; ++ii) {
                GEventListener listener = _listeners.elementAt(ii);
                _pendingMods.addElement(new PendingListenerChange(listener, ACTION_REMOVE));
            }
        } else {
            _listeners.removeAllElements();
        }

        return true;
    }

    public boolean removeListener(GEventListener listener)
    {
        if (null == listener) {
            return false;
        }

        // The queued removal returns true whether or not the listener is in the list.
        if (_dispatching) {
            _pendingMods.addElement(new PendingListenerChange(listener, ACTION_REMOVE));
        } else {
            return _listeners.removeElement(listener);
        }

        return true;
    }

    public static void removeAllListeners(GEventSink sink)
    {
        // The clone is iterated because removeListener changes the sink's own list, which would
        // shift the indexes during the loop.
        GArray<GEventListener> listeners = sink.getListeners().clone();

        int length = listeners.length();
        for(int ii=0; ii<length; ++ii) {
            sink.removeListener(listeners.at(ii));
        }
    }

    /**
     * This overload does no thread or reentrancy checks of its own.
     */
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _dispatching = true;

        // The size is read once; mutators queue while _dispatching is set, so the list keeps the
        // same listeners throughout the loop.
        int size = _listeners.size();
        for (int ii = 0; ii < size; ++ii) {
            GEventListener listener = _listeners.elementAt(ii);
            try {
                listener.eventsOccurred(briroto, type, code, extra);
            } catch (Exception ex) {
                Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] " + listener.toString() + ".eventsOccurred trown an exception");
            }
        }

        _dispatching = false;

        // Changes replay in the order they were queued. Example: if A removes itself and then adds
        // B during dispatch, the queue [remove A, add B] leaves the list as [B] for the next
        // event.
        size = _pendingMods.size();
        for (int ii = 0; ii < size; ++ii) {
            PendingListenerChange pending = _pendingMods.elementAt(ii);
            if (ACTION_ADD == pending.getAction()) {
                addListenerCore(pending.getListener());
            } else if (ACTION_REMOVE == pending.getAction()) {
                _listeners.removeElement(pending.getListener());
            }
        }

        // Emptying the queue makes sure each change is replayed only once.
        _pendingMods.removeAllElements();
    }

    public void associateContext(long key, Object obj)
    {
        _contextMap.put(key, obj);
    }

    public void clearContext(long key)
    {
        _contextMap.remove(key);
    }

    public Object getContext(long key)
    {
        return _contextMap.get(key);
    }

    public Enumeration<Long> getContextKeys()
    {
        return _contextMap.keys();
    }

    public GArray<GEventListener> getListeners()
    {
        return _listeners;
    }

    public boolean hasContext(long key)
    {
        return _contextMap.containsKey(key);
    }

    private String _name;
    private GVector<GEventListener> _listeners;
    /**
     * True only while the loop in the four-argument eventsOccurred runs; mutators check it to
     * decide between acting now and queuing.
     */
    private boolean _dispatching;
    private GVector<PendingListenerChange> _pendingMods;
    private GHashtable<Long, Object> _contextMap;

    /**
     * Records one listener and an ACTION_ADD or ACTION_REMOVE code for replay after a dispatch.
     */
    private static class PendingListenerChange implements GCommon
    {
        public PendingListenerChange(GEventListener listener, int action)
        {
            _listener = listener;
            _action = action;
        }

        public int getAction()
        {
            return _action;
        }

        public GEventListener getListener()
        {
            return _listener;
        }

        public GEventListener _listener;
        public int _action;
    }

    /**
     * Captures the arguments of an event that could not run inline and replays it later on the
     * handler through the sink.
     */
    private static class EventsOccurredTask implements Runnable
    {
        private GEventSink _sink;
        private GBriroto _briroto;
        private int _type;
        private int _code;
        private Object _extra;

        public EventsOccurredTask(GEventSink instance, GBriroto briroto, int type, int code, Object extra)
        {
            _sink = instance;
            _briroto = briroto;
            _type = type;
            _code = code;
            _extra = extra;
        }

        @Override
        public void run()
        {
            _sink.eventsOccurred(_briroto, _type, _code, _extra);
        }
    }
}
