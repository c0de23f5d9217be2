package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GContextHolder;

public interface GDefaultMessagesManager
{
    void addMessage(String msg);
    GArray<String> getMessages();
    boolean hasMessage(String msg);
    /**
     * Messages are loaded for one username through the given context holder.
     */
    void load(GContextHolder holder, String username);
    void start(GBriroto briroto);
    void stop();
    /**
     * Removal is by index and replacement is by matching text; save persists the list.
     */
    void removeMessage(int index);
    boolean replaceMessage(String msg, String newMsg);
    void replaceMessages(GArray<String> messages);
    void save();
}
