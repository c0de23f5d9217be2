package com.briroto.android.hal;

/**
 * A counting semaphore: acquire() waits for a permit, notify(count) releases count permits.
 */
public interface GSemaphore
{
    void acquire();
    /**
     * Releases count permits at once, so up to count waiters wake.
     */
    void notify(int count);
}
