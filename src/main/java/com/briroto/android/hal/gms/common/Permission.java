package com.briroto.android.hal.gms.common;

import android.os.Build;

/**
 * Permissions the Play services features need.
 */
public class Permission
{
    /**
     * A runtime permission of the platform from Android 10 (API 29); before it, Play services'
     * own permission.
     */
    public static final String ACTIVITY_RECOGNITION = (Build.VERSION.SDK_INT >= 29)
            ? "android.permission.ACTIVITY_RECOGNITION"
            : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
}
