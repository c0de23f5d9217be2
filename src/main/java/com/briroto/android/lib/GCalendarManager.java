package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GCalendarProvider;

/**
 * An event sink; calendarChanged is where a GCalendarProvider reports a change.
 */
public interface GCalendarManager extends GEventSink
{
    GArray<GCalendarEvent> getEvents();
    long getSnapshotDuration();
    long getSnapshotLookback();
    void refresh();
    void setActive(boolean active);
    void start(GBriroto briroto);
    void stop();
    void calendarChanged(GCalendarProvider provider);
}
