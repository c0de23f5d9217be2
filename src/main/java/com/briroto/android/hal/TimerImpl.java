package com.briroto.android.hal;

import com.briroto.android.core.GHandler;

/**
 * Periodic timer on a GHandler: once started, the callback runs every period milliseconds on the
 * handler's thread until stop().
 */
class TimerImpl implements GTimer, Runnable
{
    private final Runnable callback;
    private final long period;
    private final GHandler handler;
    /**
     * Guarded by this. run() checks it, so a run already queued when stop() is called does
     * nothing.
     */
    private boolean started;

    public TimerImpl(Runnable callback, long period, GHandler handler)
    {
        this.callback = callback;
        this.period = period;
        this.handler = handler;
    }

    /**
     * The first run comes one period after this call. Starting a started timer does nothing.
     */
    @Override
    public synchronized void start()
    {
        if (!started)
        {
            started = true;
            handler.postDelayed(this, period);
        }
    }

    @Override
    public synchronized void stop()
    {
        if (started)
        {
            started = false;
            handler.cancel(this);
        }
    }

    @Override
    public void run()
    {
        synchronized (this)
        {
            if (!started)
            {
                return;
            }
            // The next run is posted first, so a callback that stops the timer cancels it.
            handler.postDelayed(this, period);
        }
        // Runs outside the lock, so stop() or start() from another thread doesn't wait for the
        // callback.
        callback.run();
    }
}
