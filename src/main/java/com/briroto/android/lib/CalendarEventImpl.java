/*
 * Holds a calendar event's title, all-day flag, start time, location, organizer and attendees, all
 * set only in the constructor, and converts the event into a ticket whose invite list is the
 * organizer followed by each attendee.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;

class CalendarEventImpl implements GCalendarEvent
{
    public CalendarEventImpl(String title, boolean allDay, long startTime, String location, GInvite organizer, GArray<GInvite> attendees)
    {
        mTitle = title;
        mAllDay = allDay;
        mStartTime = startTime;
        mLocation = location;
        mOrganizer = organizer;
        // Only the reference is stored, so getAttendees returns the very array the caller passed
        // in.
        mAttendees = attendees;
    }

    /**
     * Invites are added in order: the organizer first, then the attendees by index. A null
     * attendee array throws at length().
     */
    public GTicket toTicket()
    {
        // Create a new ticket
        GTicket ticket = BrirotoFactory.createTicket(0, mTitle, null);

        // Add organizer to invitees
        ticket.addInvite(mOrganizer);
        // Add attendees to invitees
        int length = mAttendees.length();
        for (int i = 0; i < length; ++i)
        {
            GInvite attendee = mAttendees.at(i);
            ticket.addInvite(attendee);
        }

        return ticket;
    }

    public GArray<GInvite> getAttendees()
    {
        return mAttendees;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public GInvite getOrganizer()
    {
        return mOrganizer;
    }

    public long getStartTime()
    {
        return mStartTime;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public boolean isAllDay()
    {
        return mAllDay;
    }

    private GInvite mOrganizer;
    private GArray<GInvite> mAttendees;

    private String mTitle;
    private boolean mAllDay;
    private long mStartTime;
    private String mLocation;
}
