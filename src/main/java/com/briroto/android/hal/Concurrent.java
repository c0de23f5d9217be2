package com.briroto.android.hal;

/**
 * Time and thread helpers of the platform.
 */
public class Concurrent
{
    /**
     * On Android the library runs in a service that keeps its timers and posts going while the app
     * is in the background (mode 2). Mode 1 would mean the app is suspended in the background and
     * only woken by platform callbacks; it does not happen here.
     */
    private static final int BACKGROUND_MODE = 2;

    private Concurrent()
    {
    }

    /**
     * Wall clock time in milliseconds since the epoch.
     */
    public static long getTime()
    {
        // Follows the device clock, so it can jump when the time is changed; don't use it to
        // measure intervals.
        return System.currentTimeMillis();
    }

    public static int getBackgroundMode()
    {
        return BACKGROUND_MODE;
    }

    /**
     * Sleeps the calling thread. An interrupt ends the sleep early and stays set on the thread, so
     * callers that check Thread.interrupted() still see it.
     */
    public static void sleep(long millis)
    {
        // Zero or negative waits return at once; Thread.sleep would throw IllegalArgumentException
        // on a negative time.
        if (millis <= 0)
        {
            return;
        }
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
