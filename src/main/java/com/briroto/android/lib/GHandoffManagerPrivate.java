package com.briroto.android.lib;

import com.briroto.android.api.GHandoffManager;
import com.briroto.android.core.GPrimitive;

/**
 * Internal side of GHandoffManager, adding provider choice, forcing, disabling, config override
 * and start, stop and active control.
 */
public interface GHandoffManagerPrivate extends GHandoffManager
{
    boolean disableHandoffProvider();
    boolean forceHandoffProvider(String providerId, GPrimitive data);
    void overrideProviderConfig(String providerId, GPrimitive config);
    void setActive(boolean active);
    /**
     * Takes the private provider type, so only a provider with the internal calls can be set.
     */
    void setHandoffProvider(GHandoffProviderPrivate provider);
    void start(GBrirotoPrivate briroto);
    void stop();
}
