package com.briroto.android.hal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.LibFactory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;

/* package */ class CalendarProvider implements GCalendarProvider
{
    public CalendarProvider(Context context)
    {
        _context = context;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public GVector<GCalendarEvent> getEvents()
    {
        return _events;
    }


    /**
     * Stores the loaded events and notifies the listener.
     */
    public void onEventsLoaded(GVector<GCalendarEvent> events)
    {
        // Save new results
        _events = events;
        // Clearing the task lets the next refresh start a new query.
        _task = null;

        // Notify listener that our events changed (could be empty)
        GCalendarListener listener = _listener;
        if (listener != null)
        {
            listener.calendarChanged(this);
        }
    }


    @Override
    public void refresh()
    {
        // Is we are currently refreshing then..
        if (_task != null)
        {
            // Leave
            return;
        }

        // Do we have permission to query calendar?
        if (!HalContextHolder.hasPermission(_context, "android.permission.READ_CALENDAR"))
        {
            // No permission to read calendar events
            onEventsLoaded(new GVector<GCalendarEvent>());
            return;
        }

        // Query for events
        _task = new CalendarQueryTask(this, _listener, _context);
        _future = BrirotoThreadPool.instance().submit(_task);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void start(GCalendarListener listener, GHandler handler)
    {
        // Remember listener and handler
        _listener = listener;
        _handler = handler;

        // Query for events
        refresh();
    }


    @Override
    public void stop()
    {
        // Kill background
        if (_task != null)
        {
            try
            {
                // cancel(true) interrupts the worker, and the query loops check
                // Thread.interrupted() to stop early.
                _future.cancel(true);
            }
            catch (Throwable ignored)
            {
            }

            // A notifier already posted to the handler can still call onEventsLoaded after this.
            _task = null;
            _future = null;
        }

        // NULL out data references
        _listener = null;
        _handler = null;
    }


    //=========================================================================
    // Private Statics
    //=========================================================================

    /**
     * Background task that queries calendar events.
     */
    private static class CalendarQueryTask implements Runnable
    {
        public CalendarQueryTask(CalendarProvider provider, GCalendarListener listener, Context context)
        {
            _provider = provider;
            _listener = listener;
            _context = context;
            // The handler is captured when the task is built, so start must set _handler before
            // refresh runs.
            _handler = provider._handler;
            _events = new GVector<GCalendarEvent>();
        }


        /**
         * Query content provider to generate list of GCalendarEvents.
         */
        private void queryEvents()
        {
            // Grab resolver and account names
            ContentResolver resolver = _context.getContentResolver();
            ArrayList<String> accountNames = Reflection._CalendarContract.GetAccountNames(resolver);

            Cursor eventCur;
            Cursor attendeeCur;

            // Calculate the start and end times of the event we want to query.
            long now = System.currentTimeMillis();
            // The window runs from now minus the lookback to now plus the snapshot duration. For
            // example, a lookback of 3600000 and a duration of 7200000 give one hour back to two
            // hours ahead.
            long start = now - _listener.getSnapshotLookback();
            long finish = now + _listener.getSnapshotDuration();

            // Find all events that start within range
            eventCur = !Thread.interrupted() ? Reflection._Instances.query(resolver, EVENT_PROJECTION, start, finish) : null;
            if (eventCur != null)
            {
                _events = new GVector<GCalendarEvent>(eventCur.getCount());
                // An interrupt stops the loop early, and the events gathered so far are still
                // delivered.
                for (boolean hasMoreEvent = eventCur.moveToFirst(); hasMoreEvent && !Thread.interrupted(); hasMoreEvent = eventCur.moveToNext())
                {
                    // Extract all data for this particular event with a
                    // snapshot of the associated attendees
                    long eventId = eventCur.getLong(EVENT_ID_INDEX);
                    long beginTime = eventCur.getLong(BEGIN_INDEX);
                    String title = Helpers.safeTrim(eventCur.getString(TITLE_INDEX));
                    String location = Helpers.safeTrim(eventCur.getString(LOCATION_INDEX));
                    boolean allDay = eventCur.getInt(ALL_DAY_INDEX) == 1;

                    // Organizer, try to figure out the type
                    String organizerEmail = Helpers.safeTrim(eventCur.getString(ORGANIZER_INDEX));
                    // Organizers whose address ends with the calendar.google.com suffix are
                    // dropped, and organizer is null for them.
                    GInvite organizer = !organizerEmail.toLowerCase().endsWith(GOOGLE_EVENT_SUFFIX)
                        ? LibFactory.createInvite(LibFactory.guessInviteType(organizerEmail), organizerEmail, organizerEmail)
                        : null;

                    // We need all the invites associated with this
                    GVector<GInvite> invites = null;
                    attendeeCur = !Thread.interrupted() ? Reflection._Attendees.query(resolver, eventId, ATTENDEE_PROJECTION) : null;
                    if (attendeeCur != null)
                    {
                        invites = new GVector<GInvite>(attendeeCur.getCount());
                        for (boolean hasMoreInvite = attendeeCur.moveToFirst(); hasMoreInvite && !Thread.interrupted(); hasMoreInvite = attendeeCur.moveToNext())
                        {
                            // Grab current invite entry data
                            String name = Helpers.safeTrim(attendeeCur.getString(ATTENDEE_NAME_INDEX));
                            String email = Helpers.safeTrim(attendeeCur.getString(ATTENDEE_EMAIL_INDEX));
                            int type = LibFactory.guessInviteType(email);

                            // Locale used for the lowercase comparison
                            Locale locale = _context.getResources().getConfiguration().locale;

                            // We only want to add invites who's addresses aren't defined as known
                            // accounts on the device and filter out some of the common event
                            // one is invited to
                            if ((2 == type || 3 == type)
                                && !email.toLowerCase(locale).endsWith(GOOGLE_EVENT_SUFFIX))
                            {
                                boolean skip = false;
                                for (String accountName : accountNames)
                                {
                                    if (email.equalsIgnoreCase(accountName))
                                    {
                                        // Email matches a known account so ignore
                                        skip = true;
                                    }
                                }

                                if (!skip)
                                {
                                    // Add the attendee
                                    invites.add(LibFactory.createInvite(type, name, email));
                                }
                            }
                        }

                        // We're done pulling invites
                        attendeeCur.close();
                    }

                    // Create calendar event entry
                    GCalendarEvent calEvent = LibFactory.createCalendarEvent(title, allDay, beginTime, location, organizer, invites);
                    _events.add(calEvent);
                }

                // We're done pulling events
                eventCur.close();
            }
            else
            {
                _events = null;
            }
        }


        /**
         * {@inheritDoc}
         */
        public void run()
        {
            // Run query
            try
            {
                queryEvents();
                // Results are posted to the caller's handler, so onEventsLoaded runs on that
                // thread and not on the pool thread.
                _handler.post(new CalendarEventsNotifier(_provider, _events));
            }
            catch (Exception e)
            {
                // Report the failed query so the next refresh can start a new one
                if (_handler != null)
                {
                    _handler.post(new CalendarEventsNotifier(_provider, null));
                }
                else if (_provider._task == this)
                {
                    _provider._task = null;
                }
            }
        }


        private CalendarProvider _provider;
        private Context _context;
        private GCalendarListener _listener;
        private GHandler _handler = null;
        private GVector<GCalendarEvent> _events = null;
    }


    /**
     * Delivers the loaded events back to the provider.
     */
    private static class CalendarEventsNotifier implements Runnable
    {
        public CalendarEventsNotifier(CalendarProvider provider, GVector<GCalendarEvent> events)
        {
            _provider = provider;
            _events = events;
        }


        /**
         * {@inheritDoc}
         */
        public void run()
        {
            _provider.onEventsLoaded(_events);
        }


        private CalendarProvider _provider;
        private GVector<GCalendarEvent> _events;
    }


    //=========================================================================
    // Private Statics
    //=========================================================================

    private static final int EVENT_ID_INDEX = 0;
    private static final int TITLE_INDEX = 1;
    private static final int BEGIN_INDEX = 2;
    private static final int TIMEZONE_INDEX = 3;
    private static final int LOCATION_INDEX = 4;
    private static final int ALL_DAY_INDEX = 5;
    private static final int ORGANIZER_INDEX = 6;
    private static final int ATTENDEE_NAME_INDEX = 0;
    private static final int ATTENDEE_EMAIL_INDEX = 1;
    private static final String GOOGLE_EVENT_SUFFIX = "calendar.google.com";

    @SuppressLint("InlinedApi")
    private static final String[] ATTENDEE_PROJECTION = new String[]
    {
        CalendarContract.Attendees.ATTENDEE_NAME,
        CalendarContract.Attendees.ATTENDEE_EMAIL
    };

    @SuppressLint("InlinedApi")
    private static final String[] EVENT_PROJECTION = new String[]
    {
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.EVENT_TIMEZONE,
        CalendarContract.Instances.EVENT_LOCATION,
        CalendarContract.Instances.ALL_DAY,
        CalendarContract.Instances.ORGANIZER
    };


    //=========================================================================
    // Private Data Members
    //=========================================================================

    // State
    protected Context _context;
    protected GCalendarListener _listener;
    protected GHandler _handler;

    // Events
    private GVector<GCalendarEvent> _events = null;

    // Task-related data
    private CalendarQueryTask _task;
    private Future _future;
}
