/*
 * Declares a double-ended list whose add methods return the new node, so callers can later unlink
 * that exact node.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

interface Deque<T> extends GCommon
{
    void clear();
    ListNode<T> getLast();
    ListNode<T> getFirst();
    ListNode<T> addFirst(T val);
    ListNode<T> addLast(T val);
    boolean remove(T val);
    void removeFirst();
    void removeLast();
    int size();
    void unlink(ListNode<T> node);
}
