package com.briroto.android.hal;

/**
 * Reports the device battery state to its listener and holds the wake lock.
 */
public interface GBatteryProvider
{
    void start();
    void stop();
    void setBatteryListener(GBatteryListener listener);

    /**
     * The charge level in percent.
     */
    int getLevel();
    boolean isPlugged();
    boolean isPresent();
    /**
     * True when the app is exempt from the system's battery optimizations.
     */
    boolean isBatteryOptimizationIgnored();

    void acquireWakeLock();
    void releaseWakeLock();
}
