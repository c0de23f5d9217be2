package com.briroto.android.api;

/**
 * Network state of the SDK. It is an event sink for the NETWORK_* bits in BrirotoEvents.
 */
public interface GNetworkManager extends GEventSink
{
    boolean isNetworkError();
    /**
     * Tells whether the first data from the server has arrived.
     */
    boolean isInitialDataReceived();
    int getPushAvailability();
}
