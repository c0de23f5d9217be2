package com.briroto.android.hal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant lock: the thread that holds it may block() again, and must unblock() as many times.
 */
class MutexImpl implements GMutex
{
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void block()
    {
        // Waits until the lock is free; a thread already holding it only raises the hold count.
        lock.lock();
    }

    /**
     * Only the thread holding the lock may call this; any other gets IllegalMonitorStateException.
     */
    @Override
    public void unblock()
    {
        lock.unlock();
    }
}
