/*
 * Holds the app's package-qualified permission names as string constants.
 */
package com.briroto.android.glympseexpress;

public final class Manifest$permission {
	public static final String C2D_MESSAGE = "com.briroto.android.glympseexpress.permission.C2D_MESSAGE";
	public static final String RECEIVE_ADM_MESSAGE = "com.briroto.android.glympseexpress.permission.RECEIVE_ADM_MESSAGE";
}
