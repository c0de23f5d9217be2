package com.briroto.android.hal;

/**
 * The Wi-Fi network the device is connected to.
 */
public interface GWifiInfo
{
    String getSSID();
    /**
     * Whether info describes the same network as this one.
     */
    boolean isEqual(GWifiInfo info);
}
