/*
 * Widens the public card message interface with setters for the ids, creation time, text, read
 * flag and the sender's nickname and avatar URL, so library code can fill in a message.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMessage;

public interface GCardMessagePrivate extends GCardMessage
{
    void setId(String id);

    void setCardId(String cardId);

    void setCardMemberId(String cardMemberId);

    void setUserId(String userId);

    void setCreatedTime(long createdTime);

    void setText(String text);

    void setIsRead(boolean isRead);

    void setSenderNickname(String senderNickname);

    void setSenderAvatarUrl(String senderAvatarUrl);
}
