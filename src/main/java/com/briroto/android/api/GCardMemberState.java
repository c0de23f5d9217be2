package com.briroto.android.api;

/**
 * The state a card member is in.
 */
public interface GCardMemberState
{
    /**
     * The only state shown is the time of the last acknowledgement.
     */
    long getLastAcknowledgeTime();
}
