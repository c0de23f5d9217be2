/*
 * Builds health reports, each a fixed key paired with a Primitive value read from the Briroto
 * managers or from Platform. Between start() and stop() the real value is read. Otherwise each
 * check returns a default without calling anything: false for the three boolean checks, 0 for the
 * location checks, and 1 for the mobile data, push and background checks. getCoreHealthReport
 * gathers all eight checks in a fixed order.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHealthReport;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class CoreHealthCheck implements GCoreHealthCheckPrivate
{
    private GBrirotoPrivate m_briroto;

    public CoreHealthCheck()
    {
    }

    //===== GCoreHealthCheck overrides =========================================

    @Override
    public GHealthReport checkBatteryOptimization()
    {
        // Copying the member into a local means the null test and the call use the same reference,
        // even if stop() clears the member in between.
        GBriroto briroto = m_briroto;
        boolean isIgnoringBatteryOptimizations = (null != briroto) ?
                briroto.getBatteryManager().isBatteryOptimizationIgnored() : false;
        return new HealthReportImpl(Helpers.staticString("battery_optimization"),
                new Primitive(isIgnoringBatteryOptimizations));
    }

    @Override
    public GHealthReport checkIsBluetoothScanningEnabled() {
        // The value comes from Platform.isBluetoothScanningEnabled(), which does not use
        // m_briroto, yet it is still read only after start().
        boolean isIgnoringBatteryOptimizations = (null != m_briroto) ?
                Platform.isBluetoothScanningEnabled() : false;
        return new HealthReportImpl(Helpers.staticString("bt_scanning"),
                new Primitive(isIgnoringBatteryOptimizations));
    }

    @Override
    public GHealthReport checkIsWifiScanningEnabled() {
        boolean isIgnoringBatteryOptimizations = (null != m_briroto) ?
                Platform.isWifiScanningEnabled() : false;
        return new HealthReportImpl(Helpers.staticString("wifi_scanning"),
                new Primitive(isIgnoringBatteryOptimizations));
    }

    @Override
    public GHealthReport checkLocationAccuracyAuth()
    {
        GBriroto briroto = m_briroto;
        int accuracy = (null != briroto) ?
                briroto.getLocationManager().getLocationAccuracyAuthorization() : 0;
        // The cast selects Primitive's long form; the int accuracy value is widened unchanged.
        return new HealthReportImpl(Helpers.staticString("location_accuracy"), new Primitive((long)accuracy));
    }

    @Override
    public GHealthReport checkLocationAuth()
    {
        GBriroto briroto = m_briroto;
        int locationAuth = (null != briroto) ?
                briroto.getLocationManager().getLocationPermission() : 0;
        return new HealthReportImpl(Helpers.staticString("location_auth"), new Primitive((long)locationAuth));
    }

    @Override
    public GHealthReport checkMobileDataAvailability()
    {
        // The default here is 1, unlike the 0 used by the location checks.
        int mobileDataAvailability = (null != m_briroto) ?
                Platform.getMobileDataAvailability() : 1;
        return new HealthReportImpl(Helpers.staticString("mobile_data"), new Primitive((long)mobileDataAvailability));
    }

    @Override
    public GHealthReport checkNotificationAuth()
    {
        GBriroto briroto = m_briroto;
        int notificationAvailable = (null != briroto) ?
                briroto.getNetworkManager().getPushAvailability() : 1;
        return new HealthReportImpl(Helpers.staticString("push_auth"),new Primitive((long)notificationAvailable));
    }

    @Override
    public GHealthReport checkRestrictBackgroundStatus()
    {
        int restrictBackgroundStatus = (null != m_briroto) ?
                Platform.getRestrictBackgroundStatus() : 1;
        return new HealthReportImpl(Helpers.staticString("restrict_background"), new Primitive((long)restrictBackgroundStatus));
    }

    @Override
    public GArray<GHealthReport> getCoreHealthReport()
    {
        // Callers that read reports by position depend on this order, and a new check method
        // appears in the combined report only if it is added here.
        GVector<GHealthReport> report = new GVector<GHealthReport>();
        report.addElement(checkLocationAuth());
        report.addElement(checkNotificationAuth());
        report.addElement(checkBatteryOptimization());
        report.addElement(checkLocationAccuracyAuth());
        report.addElement(checkMobileDataAvailability());
        report.addElement(checkRestrictBackgroundStatus());
        report.addElement(checkIsWifiScanningEnabled());
        report.addElement(checkIsBluetoothScanningEnabled());
        return report;
    }

    public void start(GBrirotoPrivate briroto)
    {
        // The only effect is to store the reference, which enables real values in every check.
        m_briroto = briroto;
    }

    public void stop()
    {
        m_briroto = null;
    }
}
