package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCardObjectInvite;
import com.briroto.android.core.GPrimitive;

/**
 * Not a GCardObjectPrivate, although it has the same accessors plus an invite code.
 */
public interface GCardObjectInvitePrivate extends GCardObjectInvite
{
    String getCardId();
    GPrimitive getData();
    GBriroto getBriroto();
    String getMemberId();
    String getType();
    String getUserId();
    void setCardId(String id);
    void setData(GPrimitive data);
    void setId(String id);
    void setMemberId(String id);
    void setType(String type);
    void setUserId(String id);
    /**
     * Takes the briroto and an id, like the card object start methods that take a card id.
     */
    void start(GBrirotoPrivate briroto, String id);
    void stop();
    String getInviteCode();
    void setInviteCode(String code);
}
