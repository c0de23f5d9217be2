package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Triggers of the user. It is an event sink for the TRIGGERS_* bits in BrirotoEvents.
 */
public interface GTriggersManager extends GEventSink
{
    void addLocalTrigger(GTrigger trigger);
    void removeLocalTrigger(GTrigger trigger);
    /**
     * The triggers added through addLocalTrigger and not removed since.
     */
    GArray<GTrigger> getLocalTriggers();
}
