package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;

/**
 * Adds the card id and the setters that GCardMemberDescriptor does not expose.
 */
public interface GCardMemberDescriptorPrivate extends GCardMemberDescriptor
{
    String getCardId();
    void setCardId(String cardId);
    void setId(String id);
    void setUserId(String userId);
}
