/*
 * Node of a doubly linked list: holds one item plus next and previous links, and extends GCommon.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package */ interface ListNode<T> extends GCommon
{
    public void setNext(ListNode<T> next);
    public T getItem();
    public ListNode<T> getNext();
    public ListNode<T> getPrevious();
    public void setPrevious(ListNode<T> previous);
    public void setItem(T item);
}
