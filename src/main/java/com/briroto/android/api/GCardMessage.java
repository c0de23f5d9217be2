/*
 * Getters describing one message posted on a card: its ids, the sender's user, member, nickname
 * and avatar, the text, the creation time and whether it has been read.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

public interface GCardMessage extends GCommon
{
    public String getId();
    public String getCardId();
    public String getSenderUserId();
    public String getSenderMemberId();
    public String getSenderNickname();
    public String getSenderAvatarUrl();
    public String getText();
    public long getCreatedTime();
    public boolean isRead();
}
