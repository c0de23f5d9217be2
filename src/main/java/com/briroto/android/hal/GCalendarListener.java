package com.briroto.android.hal;

/**
 * Receives calendar changes and sets the time window the provider loads.
 */
public interface GCalendarListener
{
    /**
     * provider is the one that changed, so one listener can serve several providers.
     */
    void calendarChanged(GCalendarProvider provider);

    /**
     * How far back from now events are loaded, in milliseconds.
     */
    long getSnapshotLookback();

    /**
     * How far ahead of the lookback start events are loaded, in milliseconds.
     */
    long getSnapshotDuration();
}
