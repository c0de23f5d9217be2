package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GBatteryListener;
import com.briroto.android.hal.GBatteryProvider;

public interface GBatteryManagerPrivate extends GBatteryManager
{
    GBatteryListener getListener();
    GBatteryProvider getProvider();
    void logBatteryEvent(GTicket ticket);
    void memoryWarningReceived();
    /**
     * Takes a minimum and a maximum level and reports whether they were accepted.
     */
    boolean setBatteryLevels(int min, int max);
    void setKeepAwake();
    void enableWakeLock(boolean enabled);
    boolean isWakeLockEnabled();
    void start(GBrirotoPrivate briroto);
    void stop();
    void updateStatus();
    /**
     * Lets a caller pass a reading directly; the no-argument form takes none.
     */
    void updateStatus(int level, boolean charging, boolean present);
}
