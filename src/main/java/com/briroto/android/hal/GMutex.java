package com.briroto.android.hal;

/**
 * A lock held between block() and unblock().
 */
public interface GMutex
{
    /**
     * Each block needs a matching unblock, or other waiters never get the lock.
     */
    void block();
    void unblock();
}
