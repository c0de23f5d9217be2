package com.briroto.android.api;

/**
 * Receives the outcome of a check started by GApiStatus.checkStatus.
 */
public interface GApiStatusListener
{
    void statusUpdated(boolean ok);
}
