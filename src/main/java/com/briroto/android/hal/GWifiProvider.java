package com.briroto.android.hal;

/**
 * Watches the device's Wi-Fi connection for its listener.
 */
public interface GWifiProvider
{
    void start(GWifiListener listener);
    void stop();
    /**
     * The network the device is connected to at the time of the call.
     */
    GWifiInfo getConnectionInfo();
    void enablePulling(boolean enabled, int seconds);
}
