package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * Internal side of a handoff provider: profile, config, activation and the availability and
 * permission checks.
 */
public interface GHandoffProviderPrivate extends GHandoffProvider
{
    boolean isForceable();
    void setProfile(GPrimitive profile);
    GPrimitive getConfig();
    void setActive(boolean active);
    void deactivateProvider();
    void activateProvider();
    void start(GBrirotoPrivate briroto);
    void stop();
    int getDisabledTicketFields();
    boolean isHandoffAvailable();
    boolean isHandoffAllowed();
    void allowHandoff();
    /**
     * Each action id is an int that the provider turns into a URI string.
     */
    String getActionUri(int actionId);
}
