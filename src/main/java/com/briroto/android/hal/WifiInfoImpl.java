package com.briroto.android.hal;

/**
 * A Wi-Fi connection: the network name and the access point's MAC address.
 */
class WifiInfoImpl implements GWifiInfo
{
    private final String ssid;
    /**
     * Part of equality, so moving to another access point of the same network counts as a
     * different connection.
     */
    private final String bssid;

    public WifiInfoImpl(String ssid, String bssid)
    {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    @Override
    public String getSSID()
    {
        return ssid;
    }

    /**
     * Same network and same access point; false for null.
     */
    @Override
    public boolean isEqual(GWifiInfo other)
    {
        // instanceof is false for null and for other GWifiInfo implementations.
        if (!(other instanceof WifiInfoImpl))
        {
            return false;
        }
        WifiInfoImpl info = (WifiInfoImpl)other;
        return Helpers.safeEquals(ssid, info.ssid) && Helpers.safeEquals(bssid, info.bssid);
    }
}
