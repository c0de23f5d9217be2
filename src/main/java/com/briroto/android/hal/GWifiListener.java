package com.briroto.android.hal;

/**
 * Receives Wi-Fi connection changes.
 */
public interface GWifiListener
{
    /**
     * Called when the device joins a Wi-Fi network, with its details.
     */
    void connected(GWifiInfo info);

    /**
     * info may be null when the platform gives no details.
     */
    void disconnected(GWifiInfo info);
}
