package com.briroto.android.lib;

/**
 * Posts runnables after a delay, with calls to toggle activity and to stop.
 */
public interface GHandlerManager
{
    void setActive(boolean active);
    void stop();
    void postDelayed(Runnable runnable, long delay);
}
