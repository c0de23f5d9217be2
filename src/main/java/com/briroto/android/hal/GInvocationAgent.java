package com.briroto.android.hal;

/**
 * Launches the apps that intents describe. Each call returns false when it could not be done.
 */
public interface GInvocationAgent
{
    boolean install(GIntent source);
    boolean isInstalled(GIntent source);
    boolean sendBroadcast(GIntent source);
    boolean startActivity(GIntent source);
}
