package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Also a GEventListener, so it receives the events raised on sinks it is registered with.
 */
public interface GAvatarUploader extends GEventListener
{
    void start(GBrirotoPrivate briroto);
    void stop();
    boolean isUploadingAvatar();
    boolean isAvatarSynced();
    void syncAvatar();
    boolean uploadAvatar(GDrawablePrivate drawable);
    boolean uploadAvatar(GDrawablePrivate drawable, String hashPrivate);
    /**
     * Gets back the access token that failed along with the drawable and hash, so the upload can
     * be tried again.
     */
    void sessionFailed(String attemptedAccessToken, GDrawablePrivate drawable, String hashPrivate);
    boolean uploadAvatarCore(GDrawablePrivate drawable, String hashPrivate);
    void uploadingComplete(boolean success, boolean cancelUpload);
}
