/*
 * An event sink for one card's messages. It lists them, reports whether any are unread, sends text
 * (optionally to chosen members) and confirms reading by message or by id.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

public interface GCardMessages extends GEventSink
{
    public String getCardId();
    public GArray<GCardMessage> getMessageList();
    public boolean hasUnreadMessages();
    public String sendMessage(String text);
    public String sendMessage(String text, GArray<GCardMember> recipients);
    public boolean confirmRead(GCardMessage message);
    public boolean confirmRead(String messageId);
}
