package com.briroto.android.hal;

import com.briroto.android.core.GList;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * A linked list that callers fill as a LinkedList and hand out as a GList.
 */
public class GLinkedList<T> extends LinkedList<T> implements GList<T>
{
    private static final long serialVersionUID = 1L;

    public GLinkedList()
    {
        super();
    }

    /**
     * The same as size(), under the name GList uses.
     */
    public int length()
    {
        return size();
    }

    /**
     * Enumerates the elements from first to last.
     */
    public Enumeration<T> elements()
    {
        // The enumeration runs over the live list, so changing the list while enumerating throws
        // ConcurrentModificationException.
        return Collections.enumeration(this);
    }
}
