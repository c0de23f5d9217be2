/*
 * Declares an empty final class with no members or behavior.
 */
package com.briroto.android.glympseexpress;

public final class Manifest {

}
