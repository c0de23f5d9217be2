package com.briroto.android.hal;

import java.util.concurrent.Semaphore;

/**
 * Counting semaphore that starts with no permits.
 */
class SemaphoreImpl implements GSemaphore
{
    private final Semaphore semaphore = new Semaphore(0);

    /**
     * Waits until a permit is free and takes it; interrupts do not end the wait.
     */
    @Override
    public void acquire()
    {
        semaphore.acquireUninterruptibly();
    }

    /**
     * Releases count permits, waking up to count waiting threads.
     */
    @Override
    public void notify(int count)
    {
        if (count > 0)
        {
            semaphore.release(count);
        }
    }
}
