package com.briroto.android.api;

/**
 * Manages the current customer pickup. It is an event sink for the CUSTOMER_PICKUPS_*
 * bits in BrirotoEvents.
 */
public interface GCustomerPickupManager extends GEventSink
{
}
