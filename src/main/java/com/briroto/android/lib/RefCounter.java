/*
 * Counts references per key in a hashtable and stores only keys whose count is above zero, so
 * keys() lists exactly the keys still referenced.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

import java.util.Enumeration;

class RefCounter<T>
    implements GCommon
{
    public RefCounter()
    {
        m_counts = new GHashtable<T, Long>();
    }

    public int getCount(T key)
    {
        Long count = m_counts.get(key);
        return (null != count) ? (int)count.longValue() : 0;
    }

    /**
     * Returns -1 and changes nothing for an unknown key; otherwise lowers the count by one and
     * removes the key at zero. For example, after two increments a decrement returns 1, and the
     * next returns 0 and deletes the entry.
     */
    public int decrement(T key)
    {
        Long count = m_counts.get(key);
        if (null == count)
        {
            return -1;
        }

        count = count - 1;
        if (0 == count)
        {
            m_counts.remove(key);
        }
        else
        {
            m_counts.put(key, count);
        }
        return count.intValue();
    }

    /**
     * Unknown keys in the list are skipped; a key listed twice is decremented twice.
     */
    public void decrementAll(GArray<T> list)
    {
        int size = list.length();
        for (int i = 0; i < size; ++i)
        {
            decrement(list.at(i));
        }
    }

    public int increment(T key)
    {
        Long count = m_counts.get(key);
        if (null != count)
        {
            count = count + 1;
        }
        else
        {
            count = (long)1;
        }
        m_counts.put(key, count);
        return count.intValue();
    }

    public void incrementAll(GArray<T> list)
    {
        int size = list.length();
        for (int i = 0; i < size; ++i)
        {
            increment(list.at(i));
        }
    }

    public void clear()
    {
        m_counts.clear();
    }

    public Enumeration<T> keys()
    {
        return m_counts.keys();
    }

    private GHashtable<T, Long> m_counts;
}
