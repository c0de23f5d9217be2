/*
 * Keeps a fixed table of handoff providers keyed by provider id, tracks which one is current, and
 * reports every switch to listeners through a private CommonSink. The constructor registers three
 * providers; start() hands the Briroto instance to each and stop() stops each and clears it.
 * Switching goes through setHandoffProvider(), which deactivates the old provider and activates
 * the new one only when they are forceable, then posts an event of type 12. forceHandoffProvider()
 * and disableHandoffProvider() are guarded entry points to it, and overrideProviderConfig() may
 * patch a provider's configuration only before start().
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.Hashtable;

class HandoffManager implements GHandoffManagerPrivate
{
    public HandoffManager()
    {
        m_sink = new CommonSink(Helpers.staticString("Handoff"));
        m_providers = new GHashtable<String, GHandoffProviderPrivate>();

        // Each provider is stored under the id it reports itself, so two providers reporting the
        // same id would leave only the later one in the table.
        GHandoffProvider gogo = new GogoHandoffProvider();
        ((Hashtable) m_providers).put(gogo.getProviderId(), gogo);

        GHandoffProvider mojio = new MojioHandoffProvider();
        ((Hashtable) m_providers).put(mojio.getProviderId(), mojio);

        GHandoffProvider ticket = new TicketHandoffProvider();
        ((Hashtable) m_providers).put(ticket.getProviderId(), ticket);
    }

    //============================================================
    // GHandoffManager Implementation
    //============================================================

    @Override
    public boolean disableHandoffProvider()
    {
        // Only a forceable current provider can be cleared here; with none set, or a non-forceable
        // one, nothing changes and false is returned.
        if ((null != m_provider) && m_provider.isForceable())
        {
            setHandoffProvider(null);
            return true;
        }

        return false;
    }

    @Override
    public boolean forceHandoffProvider(String providerId, GPrimitive data)
    {
        // A non-forceable provider that is already current blocks forcing another; the new
        // provider must also be registered and forceable, and it gets its profile before it
        // becomes current.
        if ((null != m_provider) && !m_provider.isForceable())
        {
            return false;
        }

        if ((null != providerId) && m_providers.containsKey(providerId))
        {
            GHandoffProviderPrivate provider = m_providers.get(providerId);

            if ((null != provider) && provider.isForceable())
            {
                provider.setProfile(data);
                setHandoffProvider(provider);

                return true;
            }
        }

        return false;
    }

    @Override
    public void overrideProviderConfig(String providerId, GPrimitive config)
    {
        // Overrides apply only before start(); once m_briroto is set the call is ignored.
        if (!Helpers.isEmpty(providerId) && (null != config) && (null == m_briroto))
        {
            GHandoffProviderPrivate provider = m_providers.get(providerId);

            if (null == provider)
            {
                return;
            }

            GPrimitive providerConfig = provider.getConfig();

            if (null == providerConfig)
            {
                return;
            }

            Enumeration<String> keys = config.getKeys();
            String configKey = null;

            while (keys.hasMoreElements())
            {
                configKey = keys.nextElement();
                // Each key in config is cloned into the object returned by getConfig(),
                // overwriting any value with the same key; keys absent from config are left as
                // they were.
                providerConfig.put(configKey, config.get(configKey).clone());
            }
        }
    }

    @Override
    public void setActive(boolean active)
    {
        if (null != m_provider)
        {
            // Forwards the active flag to the current provider only; with no current provider the
            // call is ignored.
            m_provider.setActive(active);
        }
    }

    @Override
    public void setHandoffProvider(GHandoffProviderPrivate provider)
    {
        GHandoffProviderPrivate currProvider = m_provider;

        // Setting the provider that is already current does nothing and posts no event.
        if (provider == currProvider)
        {
            return;
        }

        if (null != currProvider)
        {
            if (currProvider.isForceable())
            {
                m_provider.deactivateProvider();
            }
        }

        if (null != provider)
        {
            if (true == provider.isForceable())
            {
                provider.activateProvider();
            }
        }

        m_provider = provider;
        // The event code is 1 when a provider is now current and 4 when none is; before start()
        // m_briroto is null and is passed along as such.
        int activationType = (null == m_provider) ? 4 : 1;

        eventsOccurred(m_briroto, 12, activationType, provider);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;

        Enumeration<String> providers = m_providers.keys();
        String providerId = null;

        while (providers.hasMoreElements())
        {
            providerId = providers.nextElement();
            GHandoffProviderPrivate provider = m_providers.get(providerId);
            // Each registered provider is started with the same instance, in the hashtable's
            // enumeration order.
            provider.start(m_briroto);
        }
    }

    @Override
    public void stop()
    {
        Enumeration<String> providers = m_providers.keys();
        String providerId = null;

        while (providers.hasMoreElements())
        {
            providerId = providers.nextElement();
            GHandoffProviderPrivate provider = m_providers.get(providerId);
            provider.stop();
        }

        m_briroto = null;
    }

    //============================================================
    // GEventSink Implementation
    //============================================================

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long id, Object obj)
    {
        m_sink.associateContext(id, obj);
    }

    /**
     * Removes every registered listener in one call and returns the CommonSink's result.
     */
    public boolean clearListeners()
    {
        return m_sink.removeAllListeners();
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
    public void eventsOccurred(GBriroto briroto, int type, int code, Object obj)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, obj);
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
    public GHandoffProvider getHandoffProvider()
    {
        return m_provider;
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

    private CommonSink m_sink;

    private GBrirotoPrivate m_briroto;

    private GHandoffProviderPrivate m_provider;

    private GHashtable<String, GHandoffProviderPrivate> m_providers;
}
