package com.briroto.android.api;

/**
 * Starts a check of the API and hands its outcome to a GApiStatusListener.
 */
public interface GApiStatus
{
    /**
     * Starts a status check; the listener is told the result. Returns false when no check
     * could be started: no API URL, or a check is already running.
     */
    boolean checkStatus(GApiStatusListener listener);
}
