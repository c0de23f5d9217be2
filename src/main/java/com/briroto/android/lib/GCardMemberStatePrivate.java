package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberState;

public interface GCardMemberStatePrivate extends GCardMemberState
{
    void setLastAcknowledgeTime(long lastAcknowledgeTime);
    void stop();
    /**
     * The event sent on a state change; GEvent.send needs a briroto, which start supplies.
     */
    void setStateChangedEvent(GEvent evt);
    void start(GBrirotoPrivate briroto);
}
