package com.briroto.android.core;

import java.util.Enumeration;

/**
 * A read-only indexed sequence.
 */
public interface GArray<T> extends GCommon, Iterable<T>
{
    int length();
    /**
     * Valid indexes run from 0 to length() - 1.
     */
    T at(int index);
    Enumeration<T> elements();

    /**
     * A copy that does not follow later changes to this array.
     */
    GArray<T> clone();
}
