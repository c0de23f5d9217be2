package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Delays runnables by wrapping them, so they can be held back while inactive and re-posted with
 * their remaining time when reactivated.
 */
class DelayedHandlerManager implements GHandlerManager
{
    /**
     * Constructor. Create with a handler.
     */
    public DelayedHandlerManager(GHandler handler)
    {
        // Initialize state
        _handler = handler;
        _scheduledTimes = new GHashtable<Runnable, Long>();
        _wrappedRunnables = new GHashtable<Runnable, Runnable>();
     }

    /**
     * Once time has elapsed, this runnable will be called.  It should be wrapped and passed to the handler.
     */
    protected void runIfScheduled(Runnable runnable, Runnable inner)
    {
        // Make sure runnable is still scheduled.
        if (!_scheduledTimes.containsKey(runnable)) {
            return;
        }

        // Remove and run the inner runnable.
        _scheduledTimes.remove(runnable);
        // The inner runnable is keyed by itself in the wrapper table, so both entries are removed
        // before it runs. The run may post it again.
        _wrappedRunnables.remove(inner);
        inner.run();
    }

    ////////////////////////////////////////////////////////////////////////
    // GHandlerManager Interface
    ////////////////////////////////////////////////////////////////////////

    /**
     * Removes callback from the message queue.
     */
    public void cancel(Runnable runnable)
    {
        // Get the wrapped runnable from the given runnable.
        Runnable wrappedRunnable = (Runnable)_wrappedRunnables.get(runnable);
        // Unknown or already-run runnables are ignored.
        if (wrappedRunnable == null) {
            return;
        }

        // Remove from collections.
        _scheduledTimes.remove(wrappedRunnable);
        _wrappedRunnables.remove(runnable);

        // Cancel the wrapped runnable with the handler.
        _handler.cancel(wrappedRunnable);
    }

    /**
     * Posts callback to the message queue.
     */
    public void postDelayed(Runnable runnable, long delay)
    {
        // A runnable that is already scheduled is replaced by this post.
        cancel(runnable);

        // Wrap the runnble, and add to hashes.
        Runnable wrappedRunnable = new DelayedRunnable(Helpers.wrapThis(this), runnable);
        // The absolute due time is kept so that setActive(true) can post again with only the
        // remaining delay.
        _scheduledTimes.put(wrappedRunnable, Concurrent.getTime() + delay);
        // Posting the same runnable twice replaces its mapping, and the older wrapper has already
        // been cancelled above.
        _wrappedRunnables.put(runnable, wrappedRunnable);

        // If active, schedule the runnable.
        if (_active) {
            // While inactive, the runnable is only recorded and is posted when the manager becomes
            // active.
            _handler.postDelayed(wrappedRunnable, delay);
        }
    }

    /**
     * Allows events to be sent.
     */
    public void setActive(boolean active)
    {
        _active = active;

        if (active)
        {
            // Schedule all runnables
            Enumeration<Runnable> enumerator;

            // In case a runnable finishes instantly, put it into this vector so that any changes to _scheduledTimes don't corrupt the iterator.
            Vector<Runnable> executedRunnables = new GVector<Runnable>(_scheduledTimes.size());

            for (enumerator = _scheduledTimes.keys(); enumerator.hasMoreElements();) {
                Runnable runnable = enumerator.nextElement();
                long scheduledTime = _scheduledTimes.get(runnable);
                long time = Concurrent.getTime();
                // For example, a runnable due at 10000 with a current time of 9400 is posted with
                // a delay of 600.
                if (scheduledTime > time) {
                    // Schedule this runnable.
                    _handler.postDelayed(runnable, scheduledTime - time);
                }
                else {
                    // The scheduled time is already passed. Execute the runnable immediately.
                    executedRunnables.addElement(runnable);
                }
            }

            // Execute all passed runnables in this list.
            for (int i=0, length = executedRunnables.size(); i<length; i++) {
                Runnable runnable = (Runnable)executedRunnables.elementAt(i);
                // Overdue wrappers run directly on this call, and each one removes itself from the
                // tables first.
                runnable.run();
            }
        }
        else {
            // Unschedule all runnables.
            Enumeration<Runnable> enumerator;

            // The entries stay in the tables, so a later reactivation can post them again.
            for (enumerator = _scheduledTimes.keys(); enumerator.hasMoreElements();) {
                Runnable runnable = enumerator.nextElement();
                _handler.cancel(runnable);
            }
        }
    }

    /**
     * Destroy all data.
     */
    public void stop()
    {
        // Cancel all runnables.
        Enumeration<Runnable> enumerator;

        for (enumerator = _scheduledTimes.keys(); enumerator.hasMoreElements();) {
            Runnable runnable = enumerator.nextElement();
            _handler.cancel(runnable);
        }

        // Clear tables.
        _scheduledTimes.clear();
        _wrappedRunnables.clear();
    }

    /**
     * The runnable that wraps the actual runnable so that it will execute only if scheduled.
     */
    private static class DelayedRunnable implements Runnable
    {
        public DelayedRunnable(DelayedHandlerManager manager, Runnable inner)
        {
            // Initialize state
            _manager = manager;
            _runnable = inner;
        }

        public void run()
        {
            // Tell manager to run it only if it is in the scheduled runnables table.
            _manager.runIfScheduled(Helpers.wrapThis(this), _runnable);
        }

        private DelayedHandlerManager _manager;
        private Runnable _runnable;
    }

    /**
     * Flag that indicates whether this object should post to the handler.
     */
    private boolean _active;

    /**
     * Handler.
     */
    private GHandler _handler;

    /**
     * Table of wrapped runnables to their long based timestamps.
     */
    private GHashtable<Runnable, Long> _scheduledTimes;

    /**
     * Table of original runnables to their wrapped runnable objects.
     */
    private GHashtable<Runnable, Runnable> _wrappedRunnables;
}
