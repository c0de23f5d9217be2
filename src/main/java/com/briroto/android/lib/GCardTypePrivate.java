package com.briroto.android.lib;

import com.briroto.android.api.GCardType;
import com.briroto.android.core.GPrimitive;

public interface GCardTypePrivate extends GCardType
{
    /**
     * Notifications are replaced by clearing them and then adding them one at a time.
     */
    void clearNotifications();
    void addNotification(GPrimitive notification);
    void setId(String id);
    void setName(String name);
    void setCategory(String category);
    void setDescription(String description);
}
