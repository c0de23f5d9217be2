/*
 * Keeps a most-recent-first list of message strings per user in a SettingsStore, loading it lazily
 * on first use. Adding a message that already exists moves it to the front instead of duplicating
 * it. Every change is saved at once, writing at most MAX_SAVED entries. load(holder, username)
 * must be called first, so the store is open when the list is read or written.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class MessageHistoryManager implements GDefaultMessagesManager {

    public MessageHistoryManager() {
        mStore = new SettingsStore();
    }

    private int indexOf(String msg) {
        if (Helpers.isEmpty(msg)) {
            return (-1);
        }
        if (null == mMessages) {
            load();
        }
        int count = mMessages.length();
        for (int i = 0; i < count; ++i) {
            if (((String)mMessages.elementAt(i)).equals(msg))
                return i;
        }
        return (-1);
    }

    // GDefaultMessagesManager
    @Override
    public void addMessage(String msg) {
        if (Helpers.isEmpty(msg)) {
            return;
        }
        if (null == mMessages) {
            load();
        }
        // A known message is moved to the front, which saves by itself; only a new message is
        // inserted and saved here, so entries stay unique.
        if (!promoteMessage(msg)) {
            mMessages.insertElementAt(msg, 0);
            save();
        }
    }

    /**
     * Expects the list to be loaded already, unlike the other accessors; returns true when the
     * message is found even if it is already first, in which case nothing is saved.
     */
    public boolean promoteMessage(String msg) {
        int count = mMessages.length();
        for (int i = 0; i < count; ++i) {
            String element = mMessages.elementAt(i);
            if (element.equals(msg)) {
                if (0 != i) {
                    mMessages.removeElementAt(i);
                    mMessages.insertElementAt(element, 0);
                    save();
                }
                return true;
            }
        }
        return false;
    }

    // GDefaultMessagesManager
    @Override
    public GArray<String> getMessages() {
        if (null == mMessages) {
            load();
        }
        // Returns the live list, so callers see later changes, and their own edits are not saved.
        return mMessages;
    }

    // GDefaultMessagesManager
    @Override
    public boolean hasMessage(String msg) {
        if (Helpers.isEmpty(msg)) {
            return false;
        }
        if (null == mMessages) {
            load();
        }
        int count = mMessages.length();
        for (int i = 0; i < count; ++i) {
            if (((String)mMessages.elementAt(i)).equals(msg))
                return true;
        }
        return false;
    }

    // GDefaultMessagesManager
    @Override
    public void load(GContextHolder holder, String username) {
        mContext = holder;
        mUsername = username;
        mStore.openStorage(holder, username, null, Helpers.staticString("default_messages"));
    }

    @Override
    public void start(GBriroto briroto) {
    }

    @Override
    public void stop() {
        mStore.stop();
    }

    // GDefaultMessagesManager
    @Override
    public void removeMessage(int index) {
        if (null == mMessages) {
            load();
        }
        // An index past the end is ignored.
        if (index >= mMessages.length()) {
            return;
        }
        mMessages.removeElementAt(index);
        save();
    }

    // GDefaultMessagesManager
    @Override
    public boolean replaceMessage(String msg, String newMsg) {
        int index = indexOf(msg);
        if (index < 0) {
            return false;
        }
        mMessages.removeElementAt(index);
        // The replacement goes to the front as the most recent message.
        mMessages.insertElementAt(newMsg, 0);
        save();
        return true;
    }

    @Override
    public void replaceMessages(GArray<String> messages) {
        if (null == messages) {
            return;
        }
        if (null == mMessages) {
            // The elements are copied into this manager's own vector, so later changes to the
            // argument's contents don't affect it.
            mMessages = new GVector<String>(messages.length());
        } else {
            mMessages.removeAllElements();
        }
        for (String message : messages) {
            mMessages.addElement(message);
        }
        save();
    }

    @Override
    public void save() {
        GPrimitive root = new Primitive(2);
        int count = mMessages.length();
        // Only the first MAX_SAVED entries, the newest, are written; the in-memory list keeps more
        // until it is reloaded. Example: with 130 messages, the two oldest are gone after the next
        // load.
        if (count > MAX_SAVED) {
            count = MAX_SAVED;
        }
        GPrimitive msgs = new Primitive(1);
        for (int i = 0; i < count; ++i) {
            msgs.put(mMessages.elementAt(i));
        }
        root.put(Helpers.staticString("msgs"), msgs);
        mStore.save(root);
    }

    private void load() {
        // An empty list is installed first, so a store with nothing saved leaves an empty,
        // non-null list.
        mMessages = new GVector<String>();
        GPrimitive root = mStore.load();
        if (null == root) {
            return;
        }
        mMessages.removeAllElements();
        GPrimitive msgs = root.get(Helpers.staticString("msgs"));
        if (null != msgs) {
            int size = msgs.size();
            for (int i = 0; i < size; ++i) {
                mMessages.addElement(msgs.getString(i));
            }
        }
    }

    public static final int MAX_SAVED = 128;

    private GVector<String> mMessages;
    private SettingsStore mStore;
    private GContextHolder mContext;
    private String mUsername;
}
