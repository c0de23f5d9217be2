/*
 * Keeps a cached list of calendar events from a platform calendar provider and tells listeners
 * when that list changes. start builds the provider from the Briroto's context and registers this
 * object as its listener. The provider then calls calendarChanged, which swaps in the new list,
 * stamps the refresh time and fires an event through the shared CommonSink. getEvents asks the
 * provider to refresh once the data is older than the interval, and setActive(false) forces that
 * refresh on the next call.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GCalendarListener;
import com.briroto.android.hal.GCalendarProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CalendarManagerImpl implements GCalendarManager, GCalendarListener
{
    public CalendarManagerImpl()
    {
        // Starts as an empty vector so getEvents has something to return before the first provider
        // callback.
        m_events = new GVector<GCalendarEvent>();
        // Every GCommon and GEventSource method below delegates to this sink, so listeners and
        // contexts are stored there.
        m_sink   = new CommonSink(Helpers.staticString("Calendar"));
    }

    //=========================================================================
    // GCommon Methods
    //=========================================================================

    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object ref)
    {
        // Events go out with the wrapped view from asManager as their source.
        m_sink.eventsOccurred(asManager(), briroto, type, code, ref);
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    //=========================================================================
    // GEventSource Methods
    //=========================================================================

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    //=========================================================================
    // GCalendarManager Methods
    //=========================================================================

    @Override
    public GArray<GCalendarEvent> getEvents()
    {
        // Reload from the provider if the data is older than the
        // refresh interval
        if ((m_briroto != null) && (Concurrent.getTime() - m_lastRefresh > 600000)) {
            // getEvents never updates m_lastRefresh; only calendarChanged does. So until the
            // provider reports back, every call past the interval asks again. With m_lastRefresh
            // at 0, the first call after start refreshes as soon as the clock passes 600000.
            m_provider.refresh();
        }
        // Returns the list as it stands; only calendarChanged replaces it.
        return m_events;
    }

    @Override
    public long getSnapshotDuration()
    {
        // 16 × 3600 × 1000 = 57,600,000, which is sixteen hours in milliseconds.
        return (16 * 3600 * 1000);
    }

    @Override
    public long getSnapshotLookback()
    {
        return (1 * 3600 * 1000);
    }

    @Override
    public void refresh()
    {
        if (null != m_briroto) {
            // Before start or after stop m_briroto is null, so refresh does nothing then.
            m_provider.refresh();
        }
    }

    //=========================================================================
    // GComponent Methods
    //=========================================================================

    @Override
    public void setActive(boolean active)
    {
        // Force a refresh the next time events are requested
        if (!active) {
            // Only deactivation touches the timestamp; setActive(true) changes nothing.
            m_lastRefresh = 0;
        }
    }

    @Override
    public void start(GBriroto briroto)
    {
        // Start the provider to track calendar events
        m_briroto = (GBrirotoPrivate)briroto;
        // The cast above throws ClassCastException for a Briroto that is not a GBrirotoPrivate.
        // The provider is created before it is started.
        m_provider = HalFactory.createCalendarProvider(m_briroto.getContextHolder().getContext());
        // stop calls m_provider without a null check, so it must follow this start.
        m_provider.start(asListener(), m_briroto.getHandler());
    }

    @Override
    public void stop()
    {
        // Stop tracking calendar events
        m_provider.stop();
        m_provider = null;
        // Clearing m_briroto makes later refresh, getEvents and calendarChanged calls return
        // early.
        m_briroto = null;
    }

    //=========================================================================
    // GCalendarListener Methods
    //=========================================================================

    @Override
    public void calendarChanged(GCalendarProvider provider)
    {
        // Make sure we aren't stopped already
        if ((m_briroto == null) || (!m_briroto.isStarted())) {
            return;
        }

        // Pull down updated events
        m_events = provider.getEvents();
        // The stamp is taken after the swap, so getEvents measures age from the last data actually
        // received.
        m_lastRefresh = Concurrent.getTime();

        // Tell all listeners our calendar has new data
        eventsOccurred(m_briroto, 65540, 1, asManager());
    }

    //=========================================================================
    // This class Methods
    //=========================================================================

    private GCalendarListener asListener()
    {
        return Helpers.wrapThis(this);
    }

    private GCalendarManager asManager()
    {
        return Helpers.wrapThis(this);
    }

    private long                    m_lastRefresh;
    private GVector<GCalendarEvent> m_events;
    private GBrirotoPrivate         m_briroto;
    private GCalendarProvider       m_provider;
    private CommonSink              m_sink;
}
