/*
 * Takes one snapshot of calendar events and forwards it over an RPC connection. start creates a
 * platform calendar provider and registers a new listener on the Briroto handler, then asks for a
 * refresh. When the provider reports a change, the listener reads the events and stops the
 * provider. If any events exist, it sends them through CalendarEventsListMethod. The listener
 * holds the provider so that the callback can stop it after the first change.
 */
package com.briroto.android.rpc;

import com.briroto.android.hal.GCalendarListener;
import com.briroto.android.hal.GCalendarProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.GBrirotoPrivate;

import java.util.Vector;

class CalendarSnapshotListener implements GCalendarListener
{
    private CalendarSnapshotListener(GMessageGateway gateway, GConnection connection,
        GBrirotoPrivate briroto, GCalendarProvider provider)
    {
        m_gateway = gateway;
        m_connection = connection;
        m_briroto = briroto;
        m_provider = provider;
    }

    public static void start(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto)
    {
        GCalendarProvider provider = HalFactory.createCalendarProvider(
            briroto.getContextHolder().getContext());
        provider.start(
            new CalendarSnapshotListener(gateway, connection, briroto, provider),
            briroto.getHandler());
        // The listener is registered before refresh is called, so the change that the refresh
        // causes reaches it.
        provider.refresh();
    }

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, computed in int arithmetic and widened to long on return.
     */
    public long getSnapshotLookback()
    {
        // 1 hour.
        return 1000 * 60 * 60;
    }

    /**
     * 1000 * 60 * 60 * 16 = 57,600,000 ms, which stays below the int limit of 2,147,483,647, so
     * the int product does not overflow before it is widened.
     */
    public long getSnapshotDuration()
    {
        // 16 hours.
        return 1000 * 60 * 60 * 16;
    }

    /**
     * Reads the held m_provider rather than the argument, and stops it before sending, so a null
     * or empty event list ends the snapshot with nothing sent.
     */
    public void calendarChanged(GCalendarProvider provider)
    {
        Vector events = m_provider.getEvents();
        m_provider.stop();

        if (events != null && events.size() != 0)
        {
            new CalendarEventsListMethod().call(m_gateway, m_connection,
                RpcMessages.packParameters(m_briroto, events));
        }
    }

    private GMessageGateway m_gateway;
    private GConnection m_connection;
    private GBrirotoPrivate m_briroto;
    private GCalendarProvider m_provider;
}
