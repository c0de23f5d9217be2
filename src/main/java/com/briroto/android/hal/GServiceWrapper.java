package com.briroto.android.hal;

import com.briroto.android.api.GBriroto;

/**
 * Ties the library to the platform's background service and push delivery while it runs.
 */
public interface GServiceWrapper
{
    /**
     * Ties the given instance to the service until stop.
     */
    void start(GBriroto briroto);
    void stop();
    void setActive(boolean active);
    void updatePushAvailability();
    void enableXoANotifications(boolean enable);
}
