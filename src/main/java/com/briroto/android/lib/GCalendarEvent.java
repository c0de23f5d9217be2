package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

public interface GCalendarEvent
{
    boolean isAllDay();
    /**
     * Turns a calendar entry into a ticket; the title and all-day flag are read separately.
     */
    GTicket toTicket();
    String getTitle();
}
