package com.briroto.android.remotedebug;

/**
 * Told about the state of the connection to the remote debugger.
 */
public interface GRemoteDebugListener
{
    void connected();
    void disconnected();
    void failed();
}
