package com.briroto.android.lib;

import com.briroto.android.api.GCoreHealthCheck;
import com.briroto.android.api.GHealthReport;
import com.briroto.android.core.GArray;

public interface GCoreHealthCheckPrivate extends GCoreHealthCheck
{
    GHealthReport checkBatteryOptimization();
    GHealthReport checkIsBluetoothScanningEnabled();
    GHealthReport checkIsWifiScanningEnabled();
    GHealthReport checkLocationAccuracyAuth();
    GHealthReport checkLocationAuth();
    GHealthReport checkMobileDataAvailability();
    GHealthReport checkNotificationAuth();
    GHealthReport checkRestrictBackgroundStatus();
    /**
     * Each single check returns its own report; this returns the reports as an array.
     */
    GArray<GHealthReport> getCoreHealthReport();
    void stop();
    void start(GBrirotoPrivate briroto);
}
