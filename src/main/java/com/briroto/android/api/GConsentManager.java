package com.briroto.android.api;

/**
 * Tracks whether the user consented to data collection. It is an event sink for the
 * CONSENT_* bits in BrirotoEvents.
 */
public interface GConsentManager extends GEventSink
{
    /**
     * type is one of the CONSENT_TYPE_* values of BrirotoConstants.
     */
    void grantConsent(String type, long partnerId);
    boolean hasConsent();
    /**
     * Returns one of the USER_CONSENT_* values of BrirotoConstants.
     */
    String getConsentState();
}
