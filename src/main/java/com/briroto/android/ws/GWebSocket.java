package com.briroto.android.ws;

import com.briroto.android.core.GHandler;

/**
 * A non-blocking web socket client. open() starts connecting and returns; the outcome and the
 * incoming messages reach the listener.
 */
public interface GWebSocket
{
    void open(String url, GWebSocketListener listener);
    /**
     * The outcome of closing arrives through the listener, as disconnected or failed.
     */
    void close();
    void send(String message);
    /**
     * Binary message; the String overload sends a text message.
     */
    void send(byte[] data);

    /**
     * Incoming messages are delivered on this handler; without one, on the socket's own thread.
     */
    void setDataHandler(GHandler handler);

    /**
     * connected, disconnected and failed are delivered on this handler; without one, on the
     * socket's own thread.
     */
    void setStateHandler(GHandler handler);

    /**
     * Whether text messages that are not valid UTF-8 close the connection (true) or are decoded
     * leniently (false). Applies to connections opened afterwards.
     */
    void validateUtf8(boolean validate);
}
