package com.briroto.android.api;

/**
 * Battery state as seen by the SDK. It is an event sink for the BATTERY_* bits in
 * BrirotoEvents.
 */
public interface GBatteryManager extends GEventSink
{
    boolean isBatteryOk();
    boolean isBatteryLevelGood();
    boolean isBatteryForce();
    /**
     * Read back through isBatteryForce; this interface has no call that clears it.
     */
    void setBatteryForce();
    boolean isBatteryOptimizationIgnored();
}
