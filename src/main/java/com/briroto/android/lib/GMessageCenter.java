package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Event sink started with a GBrirotoPrivate and stopped again.
 */
public interface GMessageCenter extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();
}
