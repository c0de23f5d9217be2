package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.core.GPrimitive;

/**
 * Setters fill an event from card data; the ids, the kind and the modified time are read back
 * here.
 */
public interface GCardEventPrivate extends GCardEvent
{
    String getCardId();
    String getKind();
    long getLastModifiedTime();
    String getUserId();
    /**
     * Tells known kinds apart from kinds carried only as strings.
     */
    boolean isNativeKind();
    void setCardId(String card_id);
    void setCardMemberId(String card_member_id);
    void setCreatedTime(long created_time);
    void setData(GPrimitive data);
    void setId(String event_id);
    void setKind(String kind);
    void setLastModifiedTime(long last_modified_time);
    void setType(String object_type);
    void setUserId(String user_id);
}
