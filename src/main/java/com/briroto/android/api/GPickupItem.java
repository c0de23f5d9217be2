package com.briroto.android.api;

/**
 * One item of a customer pickup.
 */
public interface GPickupItem
{
    String getId();
    /**
     * getId is a string, while getItemId and getPickupId are numbers, so keep them apart.
     */
    long getItemId();
    long getPickupId();
    String getForeignId();
    String getName();
    String getDescription();
    String getAvatarUrl();
    String getLocation();
    String getStatus();
    long getQuantity();
    long getCreatedTime();
    long getUpdatedTime();
}
