package com.briroto.android.ui;

import android.app.Service;

import com.briroto.android.api.GBriroto;

/**
 * Shows the platform's notifications while its foreground service runs.
 */
public interface GNotificationProvider
{
    /**
     * serviceStopped takes no arguments, so anything needed to stop showing notifications must be
     * kept from this call.
     */
    void serviceStarted(Service service, GBriroto briroto);
    void serviceStopped();
}
