/*
 * Tracks the current Wi-Fi connection and attaches the network binding registered for its SSID.
 * start creates the platform provider and registers this object as its listener. connected and
 * disconnected then deactivate every binding before at most one is reattached, and stop
 * deactivates them all and releases the provider. Bindings must be added under their SSID without
 * surrounding quotes, since that is the form the lookup uses.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GWifiInfo;
import com.briroto.android.hal.GWifiProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class WifiManagerImpl implements GWifiManager
{
    public WifiManagerImpl()
    {
        m_table = new GHashtable<String, NetworkBinding>();
    }

    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            // Only activation queries the provider; setActive(false) changes nothing. With no
            // connection info, the disconnected path runs.
            GWifiInfo info = m_wifi_provider.getConnectionInfo();
            if (info != null)
            {
                connected(info);
            }
            else
            {
                disconnected(info);
            }
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        m_wifi_provider = HalFactory.createWifiProvider(m_briroto.getContextHolder().getContext(), m_briroto.getHandler());
        m_wifi_provider.start(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        deactivateAll();

        m_wifi_provider.stop();
        m_wifi_provider = null;
        m_briroto = null;
    }

    @Override
    public void connected(GWifiInfo info)
    {
        // Calls before start or after stop return early, because m_briroto is null then.
        if (null == m_briroto || null == info)
        {
            return;
        }

        String ssid = info.getSSID();
        if (Helpers.isEmpty(ssid))
        {
            return;
        }

        // Repeated callbacks for the same connection are ignored, so bindings are not deactivated
        // and reattached for nothing.
        if (info.isEqual(m_wifi_info))
        {
            // No information changed.
            return;
        }

        Debug.log(3, "[WifiManager.connected] Connected to: " + ssid);

        m_wifi_info = info;

        // Potentially a new connection. Deactivate any previous networks.
        deactivateAll();

        // Quote characters are removed, so a quoted SSID such as "Home" matches a binding added
        // under Home.
        ssid = ssid.replace("\"", "");
        NetworkBinding network = m_table.get(ssid);
        if (null == network)
        {
            return;
        }

        network.attachBriroto(m_briroto);
    }

    @Override
    public void disconnected(GWifiInfo info)
    {
        if (null == m_briroto)
        {
            return;
        }

        deactivateAll();
        // Clearing the saved info means a later connection to the same network is treated as new.
        m_wifi_info = null;

        Debug.log(3, "[WifiManager.disconnected]");
    }

    @Override
    public void add(NetworkBinding network)
    {
        // A second binding with the same SSID replaces the first.
        m_table.put(network.getSSID(), network);
    }

    @Override
    public GWifiProvider getWifiProvider()
    {
        return m_wifi_provider;
    }

    private void deactivateAll()
    {
        Enumeration<String> enumeration = m_table.keys();
        while (enumeration.hasMoreElements())
        {
            String key = enumeration.nextElement();
            NetworkBinding network = m_table.get(key);
            network.deactivate();
        }
    }

    private GBrirotoPrivate m_briroto;
    private GWifiInfo m_wifi_info;
    private GHashtable<String, NetworkBinding> m_table;
    private GWifiProvider m_wifi_provider;
}
