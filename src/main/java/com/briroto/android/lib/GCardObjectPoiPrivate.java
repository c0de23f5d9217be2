package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCardObjectPoi;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GPrimitive;

/**
 * Extends GCardObjectPrivate and restates its members; the POI is kept through setPoi and
 * updatePoi.
 */
public interface GCardObjectPoiPrivate extends GCardObjectPoi, GCardObjectPrivate
{
    /**
     * updatePoi sits beside setPoi and is its own entry point for changing the POI.
     */
    void updatePoi(GPoi poi);
    String getCardId();
    GPrimitive getData();
    GBriroto getBriroto();
    String getMemberId();
    GPoi getPoi();
    String getType();
    String getUserId();
    void setCardId(String cardId);
    void setData(GPrimitive data);
    void setId(String id);
    void setMemberId(String id);
    void setPoi(GPoi poi);
    void setType(String type);
    void setUserId(String userId);
    void start(GBrirotoPrivate briroto, String cardId);
    void stop();
}
