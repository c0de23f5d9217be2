package com.briroto.android.core;

/**
 * Runs tasks on the thread that owns the handler.
 */
public interface GHandler extends GCommon
{
    /**
     * Queues task for the owning thread; postDelayed waits first.
     */
    void post(Runnable task);

    /**
     * Delay in milliseconds.
     */
    void postDelayed(Runnable task, long delay);

    /**
     * Removes the pending runs of task.
     */
    void cancel(Runnable task);

    /**
     * Whether the calling thread is the one that created the handler.
     */
    boolean isMainThread();
}
