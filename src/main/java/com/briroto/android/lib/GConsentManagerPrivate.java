package com.briroto.android.lib;

import com.briroto.android.api.GConsentManager;
import com.briroto.android.core.GPrimitive;

public interface GConsentManagerPrivate extends GConsentManager
{
    void exemptFromConsent(boolean enable);
    /**
     * Consent is revoked per partner, named by a long id.
     */
    void revokeConsent(long partnerId);
    void start(GBrirotoPrivate briroto);
    void stop();
    void syncWithServer();
    GPrimitive getProperties();
}
