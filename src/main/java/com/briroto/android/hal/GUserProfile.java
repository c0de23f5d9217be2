package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;

/**
 * The device owner's own profile: name and photo.
 */
public interface GUserProfile
{
    /**
     * Reads the profile; false when there is none to read.
     */
    boolean fetch();
    /**
     * Name and avatar come from the profile that fetch() reads.
     */
    String getName();
    GDrawable getAvatar();
}
