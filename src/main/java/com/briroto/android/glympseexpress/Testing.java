/*
 * Declares an empty abstract class with no members, which cannot be instantiated directly.
 */
package com.briroto.android.glympseexpress;

public abstract class Testing
{
}
