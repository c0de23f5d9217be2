/*
 * Holds a card type's id, name, category and description, along with its notifications. The
 * notifications are kept twice, in arrival order in a vector and indexed by their "type" string in
 * a table. Both collections are created in the constructor and are never null afterwards.
 * addNotification and clearNotifications always change both collections together, so they stay in
 * step.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class CardType implements GCardTypePrivate {
    private String _id;
    private String _name;
    private String _category;
    private String _description;
    private GVector<GPrimitive> _notifications;
    private GHashtable<String, GPrimitive> _notificationsByType;

    public CardType() {
        _notifications = new GVector<GPrimitive>();
        _notificationsByType = new GHashtable<String, GPrimitive>();
    }

    /**
     * Only the first notification of each type is kept. A later one with the same type, or one
     * with an empty type, is dropped silently. For example, adding types "a", "b", "a" leaves two
     * entries.
     */
    public void addNotification(GPrimitive notification) {
        String type = notification.getString(Helpers.staticString("type"));
        if (!Helpers.isEmpty(type)) {
            if (!_notificationsByType.containsKey(type)) {
                _notifications.addElement(notification);
                _notificationsByType.put(type, notification);
            }
        }
    }

    public void clearNotifications() {
        _notifications.removeAllElements();
        _notificationsByType.clear();
    }

    /**
     * The table lookup is by exact type string and finds the first notification that was added for
     * that type.
     */
    public GPrimitive findNotificationByType(String type) {
        return _notificationsByType.get(type);
    }

    /**
     * Returns the internal vector itself, so a caller that edits it changes the list without
     * updating the type index.
     */
    public GArray<GPrimitive> getNotifications() {
        return _notifications;
    }

    public String getCategory() {
        return _category;
    }

    public String getDescription() {
        return _description;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setName(String name) {
        _name = name;
    }
}
