package com.briroto.android.hal;

/**
 * Receives battery state changes and low memory warnings.
 */
public interface GBatteryListener
{
    /**
     * present is false when the device reports no battery.
     */
    void updateStatus(int level, boolean charging, boolean present);
    void memoryWarningReceived();
}
