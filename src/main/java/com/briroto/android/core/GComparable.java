package com.briroto.android.core;

/**
 * Content equality for SDK objects; see isEqual for the rule on its argument.
 */
public interface GComparable extends GCommon
{
    /**
     * Compares the content of two objects. Implementers cast the argument to their own type, so
     * it must be of the same kind as this object.
     */
    boolean isEqual(GCommon other);
}
