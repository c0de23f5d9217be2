package com.briroto.android.api;

/**
 * Pairs this device with another. It is an event sink for the PAIRING_* bits in
 * BrirotoEvents.
 */
public interface GPairingManager extends GEventSink
{
}
