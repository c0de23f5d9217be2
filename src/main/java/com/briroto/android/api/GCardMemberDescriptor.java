package com.briroto.android.api;

/**
 * Identifies a card member by member id and user id.
 */
public interface GCardMemberDescriptor
{
    /**
     * getId is a card member id, and getUserId is the user behind it.
     */
    String getId();
    String getUserId();
}
