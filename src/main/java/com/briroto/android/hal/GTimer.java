package com.briroto.android.hal;

/**
 * A one-shot timer that runs its callback once its time comes, unless stopped first.
 */
public interface GTimer
{
    void start();
    /**
     * Stopping before the time comes means the callback never runs.
     */
    void stop();
}
