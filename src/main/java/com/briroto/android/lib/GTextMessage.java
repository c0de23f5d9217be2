package com.briroto.android.lib;

/**
 * One text message: address, text, time, and whether it was received.
 */
public interface GTextMessage
{
    String getAddress();
    boolean isReceived();
    String getText();
    long getTime();
}
