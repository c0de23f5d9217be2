package com.briroto.android.lib;

import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.GPrimitive;

/**
 * Internal side of GNetworkManager; one GPrimitive describes each HTTP request.
 */
public interface GNetworkManagerPrivate extends GNetworkManager
{
    void start(GBrirotoPrivate root);
    void stop();
    boolean issueHttpRequest(GPrimitive request);
    void requestCompleted(boolean success);
    void updatePushAvailability(int state);
}
