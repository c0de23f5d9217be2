/*
 * Adapts an Android Handler to GHandler: runnables are posted, delayed or removed on the handler's
 * queue, and the thread that constructed the object counts as the main thread.
 */
package com.briroto.android.hal;

import android.os.Handler;

import com.briroto.android.core.GHandler;

class MainThreadHandler implements GHandler {
    private Handler handler;
    private Thread ownerThread;

    public MainThreadHandler() {
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one.
        handler = new Handler();
        ownerThread = Thread.currentThread();
    }

    public MainThreadHandler(Handler h) {
        // ownerThread is still the constructing thread, even though the given handler may run on
        // another looper.
        handler = h;
        ownerThread = Thread.currentThread();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMainThread() {
        return Thread.currentThread().equals(ownerThread);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void post(Runnable r) {
        handler.post(r);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postDelayed(Runnable r, long delay) {
        handler.postDelayed(r, delay);
    }
}
