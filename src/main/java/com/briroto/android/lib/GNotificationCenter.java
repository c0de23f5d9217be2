package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Event sink for incoming events, some with a web link; sync and skipSync take int flags.
 */
public interface GNotificationCenter extends GEventSink
{
    void handle(String event);
    void handle(String event, String webLink);
    boolean isPushEnabled();
    void skipSync(int flags);
    void sync(int flags);
    void setActive(boolean active);
    void start(GBrirotoPrivate briroto);
    void stop();
}
