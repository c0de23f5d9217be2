package com.briroto.android.hal;

import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.core.GHandler;

/**
 * Loads the events of the device calendars around now and tells its listener when they change.
 */
public interface GCalendarProvider
{
    void start(GCalendarListener listener, GHandler handler);
    void stop();
    void refresh();
    /**
     * These are the events of the window set by the listener's lookback and duration.
     */
    GVector<GCalendarEvent> getEvents();
}
