package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;

/**
 * Event listener that can be started and stopped; HandoffConstants holds the tags it matches.
 */
public interface GTicketDetector extends GEventListener
{
    void start();
    void stop();
}
