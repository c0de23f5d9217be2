package com.briroto.android.hal;

/**
 * Reads the text messages sent and received on the device since a time, and new ones as they
 * come.
 */
public interface GSmsReceiver
{
    /**
     * Messages from before since are skipped; later ones go to the listener.
     */
    void start(long since, GMessageListener listener);
    void stop();
}
