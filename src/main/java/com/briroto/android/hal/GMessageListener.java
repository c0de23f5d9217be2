package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Receives the text messages an SMS receiver reads, and the time of the last one it found.
 */
public interface GMessageListener
{
    /**
     * sent tells outgoing messages from incoming ones; time is when the message was sent or
     * received.
     */
    void messageReceived(boolean sent, long time, String address, String message);
    void lastMessageFound(GCommon context, long time);
}
