package com.briroto.android.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of listeners kept in the order they were added. Notifying code iterates a snapshot, so a
 * listener may add or remove listeners from inside its callback.
 */
public class ListenerList<T>
{
    private final ArrayList<T> _listeners = new ArrayList<T>();

    /**
     * Adds the listener unless it is null or already present.
     */
    public synchronized void add(T listener)
    {
        // contains uses equals, so a listener equal to one already present is not added again.
        if (null != listener && !_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public synchronized void remove(T listener)
    {
        // Removes the first equal entry; an absent listener is ignored.
        _listeners.remove(listener);
    }

    /**
     * Returns an unmodifiable copy of the current listeners.
     */
    public synchronized List<T> getImmutableList()
    {
        // The copy is taken under the lock, so listeners can add or remove while the caller
        // iterates the result.
        return Collections.unmodifiableList(new ArrayList<T>(_listeners));
    }
}
