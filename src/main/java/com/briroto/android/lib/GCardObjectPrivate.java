package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCardObject;
import com.briroto.android.core.GPrimitive;

public interface GCardObjectPrivate extends GCardObject
{
    GPrimitive getData();
    String getType();
    GBriroto getBriroto();
    String getCardId();
    void setData(GPrimitive data);
    void setType(String type);
    /**
     * Ties the object to a briroto and to the id of the card that holds it; stop ends that.
     */
    void start(GBrirotoPrivate briroto, String cardId);
    void stop();
    String getMemberId();
    String getUserId();
    void setCardId(String cardId);
    void setId(String id);
    void setMemberId(String memberId);
    void setUserId(String userId);
}
