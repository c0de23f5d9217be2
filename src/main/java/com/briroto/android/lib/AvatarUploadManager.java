package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 *
 * <code>AvatarUploadManager</code> class handles avatar uploads.
 *
 */
class AvatarUploadManager implements GAvatarUploader
{
    //----------------------------------------------------------------
    // Factory Methods
    //----------------------------------------------------------------

    /**
     * Prefix for local avatar URL.
     */
    private static String avatarPrefix()
    {
        // Local avatar URLs start with this prefix; isAvatarSynced relies on it to tell a cached,
        // not yet uploaded avatar from a server URL.
        return Helpers.staticString("avatar");
    }

    /**
     * Key used for writing/reading local avatar from file.
     */
    private static String getLocalAvatarKey()
    {
        return avatarPrefix() + "://local/user/self";
    }

    /**
     * Post init runnable used to kick off upload process.
     */
    private static class InitRunnable implements Runnable
    {
        private GBrirotoPrivate briroto;

        public InitRunnable(GBrirotoPrivate briroto)
        {
            this.briroto = briroto;
        }

        @Override
        public void run()
        {
            // fetch the uploader on the handler thread
            briroto.getAvatarUploader();
        }
    }

    /**
     * Post init method, called to kick off upload process.
     */
    public static void postInit(GBrirotoPrivate briroto)
    {
        // Posting defers uploader creation until after the current call stack has finished
        // initializing.
        briroto.getHandler().post(new InitRunnable(briroto));
    }


    //----------------------------------------------------------------
    // Member Methods
    //----------------------------------------------------------------

    /**
     * Detach listener from given image.
     */
    private void detachImageListener(GImage image)
    {
        image.removeListener(Helpers.wrapThis(this));
    }

    /**
     * Clear out any pending upload data.
     */
    private void clearPending()
    {
        pendingDrawable = null;
        pendingHash = null;
        // The platform listener is only needed while an upload waits for auth, so it is dropped
        // together with the pending data.
        briroto.removeListener(Helpers.wrapThis(this));
    }

    /**
     * Initiate a load of our avatar image.
     */
    private void loadAvatarImage()
    {
        avatarImage.addListener(Helpers.wrapThis(this));
        avatarImage.load();
    }

    /**
     * Helper to determine if it's time to do our first upload. We consider it our
     * time if our avatar URL is null, or the ticket has been sent, or the accounts
     * have been linked.
     */
    private boolean isAccountReady()
    {
        // if there is no url, then this is our first upload
        String url = user.getAvatar().getUrl();
        // A null URL means no avatar has ever been uploaded, so the upload goes ahead without
        // checking tickets or linked accounts.
        if (null == url)
        {
            return true;
        }

        // account ready if ticket sent or accounts linked
        GConfigPrivate config = briroto.getConfigPrivate();
        return (config.hasTicketBeenSent() || config.areAccountsLinked());
    }

    /**
      * Sets up state to wait for server authentication before performing upload.
      */
    private void deferUpload(GDrawablePrivate drawable, String hash)
    {
        pendingDrawable = drawable;
        pendingHash = hash;
        // Registers for platform events so an auth state change can resume the deferred upload; a
        // later call replaces the earlier pending pair.
        briroto.addListener(Helpers.wrapThis(this));
    }

    /**
     * GAvatarUploader::start().
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // A second start is ignored, so the fields set here are captured once per start/stop
        // cycle.
        if (started)
        {
            return;
        }

        this.briroto = briroto;

        // store commonly used objects
        this.jobQueue = ((GImageCachePrivate)briroto.getImageCache()).getJobQueue();
        user = (GUserPrivate)briroto.getUserManager().getSelf();
        // Without a self user, started stays false, so every later call returns early.
        if (null == user)
        {
            return;
        }
        avatarImage = (GImagePrivate)user.getAvatar();

        // listen for config changes
        this.briroto.getConfig().addListener(Helpers.wrapThis(this));

        // set state
        started = true;
    }

    /**
     * GAvatarUploader::stop().
     */
    @Override
    public void stop()
    {
        // set state
        started = false;

        // remove listeners
        GEventListener listener = Helpers.wrapThis(this);
        // If start returned early, avatarImage is null here and is skipped.
        briroto.getConfig().removeListener(listener);
        briroto.removeListener(listener);
        if (null != avatarImage)
        {
            avatarImage.removeListener(listener);
        }

        // release any pending work
        pendingDrawable = null;
        pendingHash = null;

        // clear member variables
        avatarImage = null;
        user = null;
        jobQueue = null;
        briroto = null;
    }

    /**
     * GAvatarUploader::isUploadingAvatar().
     */
    @Override
    public boolean isUploadingAvatar()
    {
        return uploading;
    }

    /**
     * GEventListener::eventsOccurred().
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        if (1 == type)
        {
            // auth state changed
            if (0 != (4 & code))
            {
                GDrawablePrivate drawable = pendingDrawable;
                String hash = pendingHash;

                // remove listener
                clearPending();

                // do we have an upload pending?
                if ((null != drawable) && (null != hash))
                {
                    // upload now
                    uploadAvatarCore(drawable, hash);
                }
            }
        }
        else if (7 == type)
        {
            // image state changed, what's the new state?
            if (0 != (1 & code))
            {
                GImagePrivate image = (GImagePrivate)extra;
                // Case order does not matter here; default covers every state other than loading
                // and loaded and treats it as a failure.
                switch (image.getState())
                {
                    case 1:
                        // image is loading, keep waiting
                        break;

                    default:
                        // image failed to load, abort the upload
                        uploadingComplete(false,  true);
                        break;

                    case 2:
                        // image loaded, stop listening
                        detachImageListener(image);

                        // kick off the actual upload
                        this.uploadAvatarCore((GDrawablePrivate)image.getDrawable(), image.getHashCode());
                        break;
                }
            }
        }
        else if (11 == type)
        {
            // config changed
            if (0 != (0xc & code))
            {
                // try to sync the avatar
                syncAvatar();
            }
        }
    }

    /**
     * GAvatarUploader::isAvatarSynced().
     */
    @Override
    public boolean isAvatarSynced()
    {
        // cant be synced if currently uploading
        if (isUploadingAvatar())
        {
            return false;
        }

        // if there is no url then there is nothing to sync
        String url = avatarImage.getUrl();
        if (Helpers.isEmpty(url))
        {
            return true;
        }

        // if avatar url starts with 'avatar' then it's a local url and not synced
        return (0 != url.indexOf(avatarPrefix()));
    }

    /**
     * GAvatarUploader::syncAvatar().
     */
    @Override
    public void syncAvatar()
    {
        // check if avatar manager running
        if (!started)
        {
            return;
        }

        // if there is already a valid url then assume it is already synced
        if (isAvatarSynced())
        {
            return;
        }

        // only upload once the account is ready
        if (!isAccountReady())
        {
            return;
        }

        // mark as uploading
        uploading = true;

        // our upload should start soon
        GDrawablePrivate drawable = (GDrawablePrivate)avatarImage.getDrawable();
        if (null == drawable)
        {
            // load the image data, once loaded we can upload
            loadAvatarImage();
        }
        else
        {
            // kick off the actual upload
            uploadAvatarCore(drawable, avatarImage.getHashCode());
        }
    }

    /**
     * GAvatarUploader::uploadAvatar().
     */
    @Override
    public boolean uploadAvatar(GDrawablePrivate drawable)
    {
        // ensure we're still running
        if (!started)
        {
            return false;
        }

        // check if already uploading
        if (isUploadingAvatar())
        {
            return false;
        }

        // mark as uploading
        uploading = true;

        // kick off sha1 calculation
        this.jobQueue.addJob(new ComputeHashJob(briroto, drawable));
        return true;
    }

    /**
     * GAvatarUploader::uploadAvatar().
     */
    @Override
    public boolean uploadAvatar(GDrawablePrivate drawable, String hashPrivate)
    {
        // ensure we're still running
        if (!started)
        {
            return false;
        }

        // if no hash then skip upload
        if (null == hashPrivate)
        {
            uploadingComplete(false,  false);
            return false;
        }

        // if sha1 is already the one we have then skip upload
        if (Helpers.safeEquals(hashPrivate,  this.avatarImage.getHashCode()))
        {
            uploadingComplete(false,  false);
            return false;
        }

        return uploadAvatarCore(drawable, hashPrivate);
    }

    /**
     * Called if the server is reporting the current session has failed.
     */
    @Override
    public void sessionFailed(String attemptedAccessToken, GDrawablePrivate drawable, String hashPrivate)
    {
        // if a token is being acquired, defer the upload until the auth state changes
        // if a token is being refreshed and it is the one we just tried, defer the upload and hand the token back
        // otherwise upload right away
        int authState = this.briroto.getServerPost().getAuthState();
        // Token still being acquired: wait for the auth change event rather than retry now.
        if (2 == authState)
        {
            // store upload details
            this.deferUpload(drawable, hashPrivate);
        }
        // were they refreshing the same token we just tried to use? The token matches the one
        // that failed, so it is handed back to the server post and the upload waits for a new one.
        else if ((3 == authState)
            && Helpers.safeEquals(this.briroto.getServerPost().getAccessToken(), attemptedAccessToken))
        {
            // store upload details for later
            this.deferUpload(drawable, hashPrivate);

            // report the failed token to the server post
            CommandHandler handler = (CommandHandler)this.briroto.getServerPost();
            handler.accessTokenRefused(attemptedAccessToken);
        }
        else
        {
            // upload now
            this.uploadAvatarCore(drawable, hashPrivate);
        }
    }

    /**
     * GAvatarUploader::uploadAvatarCore().
     */
    @Override
    public boolean uploadAvatarCore(GDrawablePrivate drawable, String hashPrivate)
    {
        // ensure we're still running
        if (!started)
        {
            return false;
        }

        // if we're not in a ready state, then just cache this drawable for now
        if (3 != this.briroto.getServerPost().getAuthState())
        {
            // we need to defer the upload
            this.deferUpload(drawable, hashPrivate);
            return false;
        }

        // if the account is ready upload the image, otherwise just cache it
        if (isAccountReady())
        {
            this.jobQueue.addJob(new AvatarUploadJob(briroto, avatarImage, drawable, hashPrivate));
        }
        else
        {
            // Before the account is ready, the drawable is only saved locally under the local
            // avatar key to be uploaded later.
            this.jobQueue.addJob(new CacheAvatarJob(briroto, avatarImage, drawable, hashPrivate));
        }
        return true;
    }

    /**
     * GAvatarUploader::uploadingComplete().
     */
    @Override
    public void uploadingComplete(boolean success, boolean cancelUpload)
    {
        // done uploading
        uploading = false;

        // release references
        pendingDrawable = null;
        pendingHash = null;

        // remove listening
        GEventListener listener = Helpers.wrapThis(this);
        briroto.removeListener(listener);
        // Listeners are removed even if they were never added.
        avatarImage.removeListener(listener);

        // if successfully uploaded avatar...
        if (success)
        {
            // set image to loaded
            avatarImage.setState(2);
        }

        // determine if we should save
        boolean save = success;
        // A cancel always deletes the cached local file; a cancel that also failed clears the URL
        // and hash so the avatar reads as absent, then saves.
        if (cancelUpload)
        {
            // if upload was cancelled...delete the temporary file that was cached
            briroto.getImageCache().remove(AvatarUploadManager.getLocalAvatarKey());

            // if upload failed...
            if (!success)
            {
                // reset variables
                avatarImage.setUrl(null);
                avatarImage.setHashCode(null);

                // refresh user
                GUserManagerPrivate umgr = (GUserManagerPrivate)briroto.getUserManager();
                umgr.refreshUser(user);

                // save
                save = true;
            }
        }

        // if we need to save
        if (save)
        {
            GUserManagerPrivate umgr = (GUserManagerPrivate)briroto.getUserManager();
            umgr.save();
        }

        // notify that upload has completed
        this.avatarImage.eventsOccurred(briroto, 7, 1, avatarImage);

        // notify that avatar after upload complete
        int flags = success ? 16 : 32;
        user.eventsOccurred(briroto, 3, flags, user);
    }


    /**
     * Default constructor.
     */
    public AvatarUploadManager()
    {
    }


    /**
     * Cache avatar job.  In certain cases we need to cache the avatar
     * but not actually upload it to the server (e.g. no linked accounts
     * and no ticket sent yet).
     */
    private class CacheAvatarJob extends BaseJob
    {
        // member variables
        private GBrirotoPrivate briroto;            /**< GBriroto object. */
        private GImageCachePrivate imageCache;      /**< GImageCache object. */
        private GImagePrivate image;                /**< GImage object. */
        private GDrawablePrivate drawable;          /**< GDrawable object. */
        private String hash;                        /**< SHA1 hash associated with image. */
        private String key;                         /**< key. */
        private boolean saved;                      /**< saved state. */

        /**
         * Constructor.
         */
        public CacheAvatarJob(GBrirotoPrivate briroto, GImagePrivate image, GDrawablePrivate drawable, String hash)
        {
            this.briroto = briroto;
            this.imageCache = briroto.getImageCachePrivate();
            this.image = image;
            this.drawable  = drawable;
            this.hash = hash;
            this.key = getLocalAvatarKey();
            this.saved = false;
            // The drawable is put in the memory cache immediately, before the disk save in
            // onProcess.
            this.imageCache.getMemoryCache().cache(this.key,  this.drawable);
        }

        /**
         * BaseJob::onComplete().
         */
        @Override
        public void onComplete()
        {
            // make sure we still have briroto object and started
            if (!briroto.isStarted())
            {
                // The job can finish after the platform has stopped; in that case nothing is
                // updated or reported.
                return;
            }

            // if we have saved the file to disk, store url, hash, and drawable
            if (this.saved)
            {
                // The image points at the local key only when the disk save succeeded, so later
                // syncs see it as unsynced.
                this.image.setUrl(this.key);
                this.image.setHashCode(this.hash);
                this.image.setDrawable(this.drawable);
            }

            // notify that we're done with the upload
            briroto.getAvatarUploader().uploadingComplete(this.saved, false);
        }

        /**
         * BaseJob::useHandler().
         */
        @Override
        public boolean useHandler()
        {
            return true;
        }

        /**
         * BaseJob::onProcess().
         */
        @Override
        public void onProcess()
        {
            // remove existing file and save drawable
            this.imageCache.removeFromCache(this.key);
            // Removing first means a failed save leaves no older file under the same key.
            this.saved = this.imageCache.saveToCache(this.key, this.drawable, true);
            this.imageCache.saveIndex();
        }
    }

    /**
     * Compute avatar hash job. Performs SHA1 hashing in background before performing upload.
     */
    private class ComputeHashJob extends BaseJob
    {
        // member variables
        private GBrirotoPrivate briroto;    /**< GBriroto object. */
        private GDrawablePrivate drawable;  /**< GDrawable object. */
        private String hash;                /**< SHA1 hash of avatar image. */

        /**
         * Constructor.
         */
        public ComputeHashJob(GBrirotoPrivate briroto, GDrawablePrivate drawable)
        {
            this.briroto = briroto;
            this.drawable = drawable;
        }

        /**
         * BaseJob::onProcess().
         */
        @Override
        public void onProcess()
        {
            // make sure drawable is compressed
            if ((null == drawable.getBuffer()) && !drawable.compress())
            {
                return;
            }
            if (null == drawable.getBuffer())
            {
                return;
            }

            // compute sha1
            this.hash = Platform.sha1(drawable.getBuffer(),  drawable.getLength());
        }

        /**
         * BaseJob::onComplete().
         */
        @Override
        public void onComplete()
        {
            // make sure our platform is started
            if (!this.briroto.isStarted())
            {
                return;
            }

            // upload now using computed sha1
            briroto.getAvatarUploader().uploadAvatar(this.drawable,  this.hash);
        }

        /**
         * BaseJob::useHandler().
         */
        @Override
        public boolean useHandler()
        {
            return true;
        }
    }


    //----------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------

    /**
     * GBrirotoPrivate object.
     */
    private GBrirotoPrivate briroto;

    /**
     * GJobQueue object from GImageCache.
     */
    private GJobQueue jobQueue;

    /**
     * Current GUserPrivate object.
     */
    private GUserPrivate user;

    /**
     * Current Avatar GImagePrivate object.
     */
    private GImagePrivate avatarImage;

    /**
     * Whether currently uploading avatar.
     */
    private boolean uploading;

    /**
     * Current drawable pending upload.
     */
    private GDrawablePrivate pendingDrawable;

    /**
     * Current hash pending upload.
     */
    private String pendingHash;

    /**
     * Whether or not started.
     */
    private boolean started = false;
}
