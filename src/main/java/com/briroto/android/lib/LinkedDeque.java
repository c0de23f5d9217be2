/*
 * Implements the deque as a doubly linked list of private nodes with head and tail pointers and a
 * size counter. The add methods return the new node, so a caller can keep it and later pass it to
 * unlink, which removes it in constant time without a search; remove by value instead scans from
 * the head. Every insert and unlink keeps three rules: the head has no previous link, the tail has
 * no next link, and the count equals the number of nodes reachable from the head.
 */
package com.briroto.android.lib;

class LinkedDeque<T> implements Deque<T>
{
    public LinkedDeque()
    {
        m_head = null;
        m_tail = null;
        m_size = 0;
    }

    @Override
    public ListNode<T> addFirst(T val)
    {
        return insertHead(val);
    }

    @Override
    public ListNode<T> addLast(T val)
    {
        return insertTail(val);
    }

    @Override
    public void clear()
    {
        // Each node is stripped of its item and links rather than just dropped, so a node a caller
        // still holds no longer keeps other nodes or items reachable.
        for (ListNode<T> current = m_head; current != null;)
        {
            ListNode<T> next = current.getNext();
            current.setItem(null);
            current.setNext(null);
            current.setPrevious(null);
            current = next;
        }
        m_head = null;
        m_tail = null;
        m_size = 0;
    }

    @Override
    public ListNode<T> getFirst()
    {
        return m_head;
    }

    @Override
    public ListNode<T> getLast()
    {
        return m_tail;
    }
    
    @Override
    public void removeLast()
    {
        ListNode<T> tail = m_tail;

        // Removing from an empty deque does nothing rather than failing.
        if (tail != null)
        {
            unlinkLast(tail);
        }
    }

    @Override
    public boolean remove(T val)
    {
        // Null is matched with == and other values with equals, and only the first match from the
        // head is removed, so later duplicates stay in the deque.
        if (val == null)
        {
            for (ListNode<T> next = m_head; next != null; next = next.getNext())
            {
                if (next.getItem() == null)
                {
                    unlinkNode(next);
                    return true;
                }
            }
        }
        else
        {
            for (ListNode<T> next = m_head; next != null; next = next.getNext())
            {
                if (val.equals(next.getItem()))
                {
                    unlinkNode(next);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void removeFirst()
    {
        ListNode<T> head = m_head;

        // As with removeLast, an empty deque is left untouched.
        if (head != null)
        {
            unlinkFirst(head);
        }
    }

    @Override
    public int size()
    {
        return m_size;
    }

    @Override
    public void unlink(ListNode<T> node)
    {
        // Precondition: the node is currently linked in this deque, because unlinkNode trusts its
        // previous and next links and always decrements the size.
        unlinkNode(node);
    }

    private ListNode<T> insertTail(T item)
    {
        ListNode<T> previous_tail = m_tail;
        LinkedDeque.DequeNode<T> new_node = new LinkedDeque.DequeNode<T>(
                previous_tail, item, null);
        m_tail = new_node;
        if (previous_tail == null)
        {
            m_head = new_node;
        }
        else
        {
            previous_tail.setNext(new_node);
        }

        m_size++;
        return new_node;
    }

    private T unlinkFirst(ListNode<T> node)
    {
        T item;
        ListNode<T> next;

        item = node.getItem();
        next = node.getNext();
        // The previous link needs no clearing here, because as the head it is already null.
        node.setItem(null);
        node.setNext(null);
        m_head = next;
        if (next == null)
        {
            m_tail = null;
        }
        else
        {
            next.setPrevious(null);
        }

        m_size--;
        return item;
    }

    private T unlinkLast(ListNode<T> node)
    {
        T item;
        ListNode<T> previous_node;

        item = node.getItem();
        previous_node = node.getPrevious();
        node.setItem(null);
        node.setPrevious(null);
        m_tail = previous_node;
        if (previous_node == null)
        {
            m_head = null;
        }
        else
        {
            previous_node.setNext(null);
        }

        m_size--;
        return item;
    }

    private T unlinkNode(ListNode<T> node)
    {
        T item;
        ListNode<T> next;
        ListNode<T> previous_node;

        item = node.getItem();
        next = node.getNext();
        previous_node = node.getPrevious();

        // A missing previous node means this is the head, so the head moves on; otherwise the
        // neighbours are bridged. The same choice on the next side updates the tail, so unlinking
        // the only node leaves both head and tail null.
        if (previous_node == null)
        {
            m_head = next;
        }
        else
        {
            previous_node.setNext(next);
            node.setPrevious(null);
        }

        if (next == null)
        {
            m_tail = previous_node;
        }
        else
        {
            next.setPrevious(previous_node);
            node.setNext(null);
        }

        node.setItem(null);
        m_size--;
        return item;
    }

    private ListNode<T> insertHead(T item)
    {
        ListNode<T> previous_head = m_head;
        // The new node points forward to the old head; if the deque was empty it becomes the tail
        // too, so both ends are set whenever the size is nonzero.
        DequeNode<T> new_node = new DequeNode<T>(null, item, previous_head);
        m_head = new_node;

        if (previous_head == null)
            m_tail = new_node;
        else
            previous_head.setPrevious(new_node);

        m_size += 1;

        return new_node;
    }

    private ListNode<T> m_head;
    private ListNode<T> m_tail;
    private int m_size;

    private static class DequeNode<Y> implements ListNode<Y>
    {
        public DequeNode(ListNode<Y> previous, Y item, ListNode<Y> next)
        {
            m_item = item;
            m_next = next;
            m_previous = previous;
        }

        @Override
        public Y getItem()
        {
            return m_item;
        }

        @Override
        public ListNode<Y> getNext()
        {
            return m_next;
        }

        @Override
        public ListNode<Y> getPrevious()
        {
            return m_previous;
        }

        @Override
        public void setItem(Y item)
        {
            this.m_item = item;
        }

        @Override
        public void setNext(ListNode<Y> next)
        {
            this.m_next = next;
        }

        @Override
        public void setPrevious(ListNode<Y> previous)
        {
            this.m_previous = previous;
        }

        private ListNode<Y> m_next;
        private ListNode<Y> m_previous;
        private Y m_item;
    }
}
