package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GMessageListener;
import com.briroto.android.hal.GSmsReceiver;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Turns SMS messages into message-center events and URL opens, and keeps the newest seen message
 * time in config so scraping can resume from it.
 */
class SmsMessageCenter implements GMessageCenter
{
    private class SmsListener implements GMessageListener
    {
        public SmsListener(GBrirotoPrivate briroto, GEventSink sink)
        {
            m_briroto   = briroto;
            m_sink      = sink;
        }

        @Override
        public void lastMessageFound(GCommon context, long time)
        {
            GConfigPrivate config = (GConfigPrivate)m_briroto.getConfig();
            GPrimitive contents = config.getContents();
            long oldTime = contents.getLong(Helpers.staticString("g.smsTs"));
            // The stored timestamp only moves forward, so an older report cannot rewind the resume
            // point.
            if (time > oldTime)
            {
                contents.put(Helpers.staticString("g.smsTs"), time);
                config.save();
            }
        }

        @Override
        public void messageReceived(boolean sent, long time, String address, String message)
        {
            if (!m_briroto.isStarted())
            {
                return;
            }

            // Create message and pass it to our listeners
            TextMessage msg = new TextMessage(sent, time, address, message);
            // Listeners hear about every message before it is opened as a URL.
            m_sink.eventsOccurred(m_briroto, 65543, 1, msg);

            // Create an invite for the sender's address
            GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(0, null, address);
            // The invite may be null; it is still passed to openUrl.
            if (invite != null)
            {
                invite.setLastViewTime(time);
            }

            // Open the message text as a URL via the briroto instance
            m_briroto.openUrl(message, 1, invite);
        }

        private GBrirotoPrivate m_briroto;
        private GEventSink m_sink;
    }

    public SmsMessageCenter()
    {
        m_sink = new CommonSink(Helpers.staticString("MessageCenter"));
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;

        if (briroto.isSmsScrapingEnabled())
        {
            // scrape backwards at most 52 hours
            GConfigPrivate config = (GConfigPrivate)m_briroto.getConfig();
            GPrimitive contents = config.getContents();
            long oldTime = contents.getLong(Helpers.staticString("g.smsTs"));
            // 187200000 ms is 52 hours, so scraping resumes from the saved time but never looks
            // back further than 52 hours.
            long newTime = m_briroto.getTime() - 187200000L;
            long time = Math.max(oldTime, newTime);

            // The receiver is created only when scraping is enabled, so stop() must allow it to be
            // null.
            m_smsReceiver = HalFactory.createSmsReceiver(m_briroto.getContextHolder().getContext());
            m_smsReceiver.start(time, new SmsListener(m_briroto, Helpers.wrapThis(this)));
        }
    }

    @Override
    public void stop()
    {
        if (m_smsReceiver != null)
        {
            m_smsReceiver.stop();
        }

        // The receiver reference is kept after stop.
        m_briroto = null;
    }

    @Override
    public boolean addListener(GEventListener changeHandler)
    {
        return m_sink.addListener(changeHandler);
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
    public void eventsOccurred(GBriroto briroto, int mask, int code, Object object)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, mask, code, object);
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
    public boolean removeListener(GEventListener changeHandler)
    {
        return m_sink.removeListener(changeHandler);
    }

    private GBrirotoPrivate m_briroto;
    private CommonSink m_sink;
    private GSmsReceiver m_smsReceiver;
}
