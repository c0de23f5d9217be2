package com.briroto.android.api;

/**
 * Opening hours of one day.
 */
public interface GPickupDay
{
    /**
     * Start and end of the opening on that day, as strings.
     */
    String getStart();
    String getEnd();
}
