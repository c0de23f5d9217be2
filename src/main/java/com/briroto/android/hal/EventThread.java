package com.briroto.android.hal;

import android.os.HandlerThread;

/**
 * Event dispatch thread: a thread with its own Looper, started by the caller with start().
 */
class EventThread extends HandlerThread implements GEventThread
{
    public EventThread()
    {
        // This name shows in thread dumps; getLooper() blocks until the thread is started.
        super("briroto.events");
    }
}
