package com.briroto.android.hal;

/**
 * Retries the push registration of GCMReceiver, doubling the delay before the next retry.
 */
class RetryRunnable implements Runnable
{
    public RetryRunnable(GCMReceiver receiver)
    {
        // The retry state is static in GCMReceiver, so the receiver itself is not needed.
    }

    @Override
    public void run()
    {
        GCMReceiver.retryCount++;
        GCMReceiver.retryDelayMs *= 2;
        GCMReceiver.register();
    }
}
