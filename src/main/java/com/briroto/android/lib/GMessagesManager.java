package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GContextHolder;

/**
 * List of message strings, loaded by name through a context holder and saved back; removal is by
 * position.
 */
public interface GMessagesManager
{
    void addMessage(String message);
    GArray<String> getMessages();
    boolean hasMessage(String message);
    void load(GContextHolder contextHolder, String name);
    void removeMessage(int pos);
    void replaceMessages(GArray<String> messages);
    void save();
    void start(GBriroto briroto);
    void stop();
}
