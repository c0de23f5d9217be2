package com.briroto.android.ui;

import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;

/**
 * The Android side of a platform drawable: the image as an Android drawable for views.
 */
public interface GDrawableExt extends GDrawable
{
    /**
     * GLYImageView shows only drawables that implement this; any other GDrawable leaves the view
     * empty.
     */
    BitmapDrawable getImage();
}
