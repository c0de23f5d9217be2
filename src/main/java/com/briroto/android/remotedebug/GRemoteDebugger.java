package com.briroto.android.remotedebug;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;

/**
 * A session with a remote debugger console (DevTools-style protocol over a web socket). It listens
 * to the platform's events to report them to the console.
 */
public interface GRemoteDebugger extends GEventListener
{
    void start(GBriroto briroto, String serverURL, String authToken);
    void stop();
    void setListener(GRemoteDebugListener listener);
    boolean isConnected();

    /**
     * Log lines below this severity are not sent; 7 sends none.
     */
    void setConsoleDomainLogLevel(int level);
    void setConsoleDomainEventsEnabled(boolean enable);

    /**
     * Sends a log line to the console; a queued line is sent with severity 5.
     */
    void log(int severity, String text, boolean queue);
}
