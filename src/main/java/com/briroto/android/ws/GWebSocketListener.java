package com.briroto.android.ws;

public interface GWebSocketListener
{
    /**
     * Precedes any disconnected for the same connection; a connection that never opens gets failed
     * instead.
     */
    void connected(GWebSocket ws);

    /**
     * The connection was closed, by either side, after connected.
     */
    void disconnected(GWebSocket ws);

    /**
     * The connection could not be established; error is the close code (-1 if it never connected).
     */
    void failed(GWebSocket ws, int error);

    /**
     * Text and binary messages arrive through separate overloads.
     */
    void messageReceived(GWebSocket ws, String data);
    void messageReceived(GWebSocket ws, byte[] data);
}
