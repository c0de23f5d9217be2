package com.briroto.android.hal;

/**
 * Receives recognized activities with their confidence in percent.
 */
public interface GActivityListener
{
    /**
     * confidence is a percentage, so it lies from 0 to 100.
     */
    void activityRecognized(int activity, int confidence);
}
