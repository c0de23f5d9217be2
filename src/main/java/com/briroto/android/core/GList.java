package com.briroto.android.core;

import java.util.Enumeration;

/**
 * A read-only ordered list, walked from first to last.
 */
public interface GList<T> extends GCommon, Iterable<T>
{
    /**
     * The element that elements() yields last.
     */
    T getLast();
    Enumeration<T> elements();
}
