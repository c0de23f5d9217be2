/*
 * Gives any holder a GEventSink by forwarding every listener and context call to one private
 * CommonSink, created with a context label that is either "Event" or the caller's own. Listener
 * registration, context storage and event dispatch all live in that CommonSink; the only logic
 * here is choosing which dispatch overload to call, depending on whether a Briroto instance
 * accompanies the event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CommonEventSink implements GEventSink
{
    public CommonEventSink()
    {
        m_sink = new CommonSink(Helpers.staticString("Event"));
    }

    public CommonEventSink(String contextDesc)
    {
        // The caller's label replaces the default "Event" and is passed straight through without
        // any check.
        m_sink = new CommonSink(contextDesc);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long id, Object context)
    {
        m_sink.associateContext(id, context);
    }

    @Override
    public void clearContext(long id)
    {
        m_sink.clearContext(id);
    }


    @Override
    public void deriveContext(GEventSink parent)
    {
        m_sink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
    {
        // When a Briroto instance is given, this sink is passed along as the event source; with
        // none, the shorter CommonSink overload is used without a source.
        if (null != briroto)
        {
            m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
        }
        else
        {
            // Only reached with a null briroto, so the shorter overload always receives null as
            // its first argument.
            m_sink.eventsOccurred(briroto, type, code, object);
        }
    }

    @Override
    public Object getContext(long id)
    {
        return m_sink.getContext(id);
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
    public boolean hasContext(long id)
    {
        return m_sink.hasContext(id);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    //========================================================================
    // Private Data
    //========================================================================

    private CommonSink m_sink;
}
