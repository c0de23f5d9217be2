package com.briroto.android.api;

/**
 * Hands tracking off to another provider. It is an event sink for the HANDOFF_* bits in
 * BrirotoEvents.
 */
public interface GHandoffManager extends GEventSink
{
    /**
     * The provider that tracking is handed off to.
     */
    GHandoffProvider getHandoffProvider();
}
