package com.briroto.android.hal;

/**
 * A thread that runs an event loop, so work can be posted to it.
 */
public interface GEventThread
{
}
