package com.briroto.android.hal;

public interface GSocketListener
{
    /**
     * Called once the connection to host:port is made.
     */
    void connected(GSocket socket);

    /**
     * The connection could not be made, or broke before it was made.
     */
    void failed(GSocket socket);

    /**
     * A connection that was made has ended.
     */
    void disconnected(GSocket socket);

    /**
     * The first length bytes of data hold what was read; the buffer is reused after the call.
     */
    void messageReceived(GSocket socket, byte[] data, int length);
}
