package com.briroto.android.hal;

/**
 * A client TCP socket, optionally over TLS. Results arrive through the GSocketListener given to
 * open().
 */
public interface GSocket
{
    /**
     * Connects to host:port; a socket opens only once.
     */
    void open(String host, String port, boolean secure, GSocketListener listener);

    /**
     * Sends data on the connection that open() made.
     */
    void write(byte[] data);

    /**
     * Ends the connection made by open().
     */
    void close();
}
