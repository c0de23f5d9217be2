package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Collection;
import java.util.Vector;

/**
 * A growable array that callers fill as a Vector and hand out as a read-only GArray.
 */
public class GVector<T> extends Vector<T> implements GArray<T>
{
    /**
     * Vector is Serializable; a fixed id keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;

    public GVector()
    {
        super();
    }

    public GVector(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * A vector holding the elements of source, in its iteration order.
     */
    public GVector(Collection<? extends T> source)
    {
        super(source);
    }

    public int length()
    {
        return size();
    }

    public T at(int index)
    {
        // elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to length() - 1.
        return elementAt(index);
    }

    /**
     * Removes the elements from fromIndex (inclusive) to toIndex (exclusive).
     */
    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        // Vector declares this protected; overriding it as public lets callers drop a run of
        // elements in one call.
        super.removeRange(fromIndex, toIndex);
    }

    /**
     * A shallow copy: the new vector holds the same elements.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GVector<T> clone()
    {
        // The unchecked cast holds because Vector.clone returns an object of the same runtime
        // class.
        return (GVector<T>)super.clone();
    }
}
