package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * A handoff provider that can also record provider events.
 */
interface ProviderEventSink extends GHandoffProviderPrivate
{
    /**
     * Records a provider event.
     *
     * @param event       Event identifier.
     * @param properties  Event metadata encoded as a primitive.
     * @param sync        Sync flag.
     */
    void logProviderEvent(String event, GPrimitive properties, boolean sync);
}
