package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Receives the outcome of an SMS send.
 */
public interface GSmsListener
{
    /**
     * text is the message this outcome is for.
     */
    void complete(boolean success, int requestId, String text, GCommon context);
    void serviceNoLongerAvailable();
}
