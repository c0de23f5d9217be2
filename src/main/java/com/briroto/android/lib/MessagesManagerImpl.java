package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class MessagesManagerImpl implements GMessagesManager
{
    @Override
    public void addMessage(String message)
    {
        // Bail if message is empty
        if (Helpers.isEmpty(message))
        {
            return;
        }

        // Make sure we're loaded
        if (m_messages == null)
        {
            load();
        }

        // Bail if we already have this message (it has been moved to front, if needed)
        if (moveToFrontIfPresent(message))
        {
            return;
        }

        // Add the message to the front of the array
        m_messages.insertElementAt(message, 0);

        // Save the messages
        save();
    }

    /**
     * Assumes m_messages is already loaded and holds no null elements. Saves only if the order
     * actually changed.
     */
    public boolean moveToFrontIfPresent(String message)
    {
        int length = m_messages.length();
        for(int ii = 0; ii < length; ++ii)
        {
            String found = m_messages.elementAt(ii);
            if (found.equals(message))
            {
                // No need if the message is already at front of array
                if (ii > 0)
                {
                    m_messages.removeElementAt(ii);
                    m_messages.insertElementAt(found, 0);

                    save();
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public GArray<String> getMessages()
    {
        // Make sure we're loaded
        if (m_messages == null)
            load();

        // Return all the messages
        return m_messages;
    }

    @Override
    public boolean hasMessage(String message)
    {
        // Bail if message is empty
        if (Helpers.isEmpty(message))
        {
            return false;
        }

        // Make sure we're loaded
        if (m_messages == null)
            load();

        // Search for it
        int length = m_messages.length();
        for(int ii = 0; ii < length; ++ii)
        {
            if (m_messages.elementAt(ii).equals(message))
            {
                return true;
            }
        }

        // No luck
        return false;
    }

    @Override
    public void load(GContextHolder contextHolder, String name)
    {
        // Attach to storage
        m_context = contextHolder;
        m_storageKey = name;
        // Only attaches the store; messages are read lazily by the private load on first access.
        m_store.openStorage(m_context, m_storageKey, null, Helpers.staticString("messages_v2"));
    }

    @Override
    public void removeMessage(int pos)
    {
        // Make sure we're loaded
        if (m_messages == null)
        {
            load();
        }

        // Verify position is valid
        if (pos >= m_messages.length())
        {
            // Negative positions are not rejected here.
            return;
        }

        // Remove message
        m_messages.removeElementAt(pos);

        // Save the messages
        save();
    }

    @Override
    public void replaceMessages(GArray<String> messages)
    {
        // A null argument leaves the current list untouched. An empty array clears it and saves.
        if (messages == null)
            return;

        if (m_messages == null)
        {
            m_messages = new GVector<String>(messages.length());
        }
        else
        {
            m_messages.removeAllElements();
        }

        for (String message : messages)
        {
            m_messages.addElement(message);
        }

        save();
    }

    @Override
    public void save()
    {
        // Create map primitive
        GPrimitive data = new Primitive(2);

        // Get length and limit to most recent 128 items
        int length = m_messages.length();
        // Only the newest 128 entries are persisted; older ones stay in memory until the next load
        // drops them.
        if (length > 128)
            length = 128;

        // Loop over all messages, starting with most recent
        GPrimitive array = new Primitive(1);
        for (int ii = 0; ii < length; ++ii)
        {
            array.put(m_messages.elementAt(ii));
        }

        // Push over to the data
        data.put(Helpers.staticString("msgs"), array);
        
        // Save it down
        m_store.save(data);
    }

    @Override
    public void start(GBriroto briroto)
    {
    }

    @Override
    public void stop()
    {
        m_store.stop();
    }


    public MessagesManagerImpl()
    {
        m_store = new SettingsStore();
    }

    /**
     * A fresh empty vector is created first so callers get an empty list, not null, when nothing
     * is stored.
     */
    private void load()
    {
        // Create new array
        m_messages = new GVector<String>();

        // Restore state
        GPrimitive data = m_store.load();
        if (data == null)
        {
            return;
        }

        // Reset
        m_messages.removeAllElements();

        // Load messages, making sure to maintain order
        GPrimitive array = data.get(Helpers.staticString("msgs"));
        if (array != null)
        {
            int length = array.size();
            for (int ii = 0; ii < length; ++ii)
            {
                // Saved order is newest first, so index 0 stays the most recent message.
                m_messages.addElement(array.getString(ii));
            }
        }
    }


    private GVector<String> m_messages;
    private SettingsStore m_store;
    private GContextHolder m_context;
    private String m_storageKey;
}
