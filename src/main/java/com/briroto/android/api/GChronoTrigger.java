package com.briroto.android.api;

/**
 * Fires at a given time.
 */
public interface GChronoTrigger extends GTrigger
{
    long getTime();
}
