/*
 * Holds values by string key up to a capacity and evicts the least recently used ones. A hashtable
 * maps each key to an entry holding the value and that key's node in a deque, with the most
 * recently used key at the front. cache() and extract() move a key's node to the front, and trim()
 * evicts from the back, so the table and the deque must always be changed together.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

class LruMemoryCache implements GMemoryCache
{
    public LruMemoryCache(int trimSize, int capacity)
    {
        m_trimSize  = trimSize;
        m_capacity  = capacity;
        m_entries   = new GHashtable<String, MemoryEntry>(capacity +1);
        m_lruList   = new LinkedDeque<String>();
    }

    @Override
    public void cache(String key, GCommon value)
    {
        // A repeated key only gets its value replaced and its node moved to the front; trim is
        // skipped because the number of keys did not grow.
        MemoryEntry entry = findEntry(key);
        if (entry != null)
        {
            // Mark entry as most recently used
            entry.value = value;
            m_lruList.unlink(entry.node);
            entry.node = m_lruList.addFirst(key);
            return;
        }

        // Create new entry
        entry = new NewMemoryEntry();
        entry.value	= value;
        entry.node	= m_lruList.addFirst(key);
        m_entries.put(key, entry);
        trim();
    }

    @Override
    public GCommon extract(String key)
    {
        MemoryEntry entry = findEntry(key);
        if (entry == null)
        {
            return null;
        }

        // Mark entry as most recently used
        m_lruList.unlink(entry.node);
        entry.node = m_lruList.addFirst(key);
        return entry.value;
    }

    @Override
    public void onLowMemory()
    {
        // Both structures are cleared together so that no table entry is left pointing at a node
        // that no longer exists.
        m_entries.clear();
        m_lruList.clear();
    }

    @Override
    public void remove(String key)
    {
        MemoryEntry entry = findEntry(key);
        // Removing a key that is not present does nothing.
        if (entry == null)
        {
            return;
        }

        m_entries.remove(key);
        m_lruList.unlink(entry.node);
    }

    private void trim()
    {
        // Eviction waits until the deque reaches capacity and then works in one batch: with a trim
        // size of 80 and a capacity of 120, adding the 120th key evicts the 40 oldest, leaving 80.
        if (m_lruList.size() < m_capacity)
        {
            return;
        }

        // Evict least recently used entries down to the trim size
        while (m_lruList.size() > m_trimSize)
        {
            ListNode<String> tail = m_lruList.getLast();

            // The tail key is removed from the table before its node is unlinked, while the node's
            // item is still at hand.
            m_entries.remove(tail.getItem());
            m_lruList.unlink(tail);
        }
    }

    private MemoryEntry findEntry(String key)
    {
        return m_entries.get(key);
    }

    private static class MemoryEntry implements GCommon
    {
        public GCommon 		 value;
        public ListNode<String> node;
    }

    private static class NewMemoryEntry extends MemoryEntry
    {
        private NewMemoryEntry()
        {
            super();
        }
    }


    private int                             m_trimSize;
    private int                             m_capacity;
    private Deque<String>                   m_lruList;
    private GHashtable<String, MemoryEntry> m_entries;
}
