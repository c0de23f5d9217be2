package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Uploads an avatar image as a JPEG POST, then updates the image and the cache with the returned
 * URL.
 */
class AvatarUploadJob extends HttpJob
{
    /**
     * Constructor.
     */
    public AvatarUploadJob(GBrirotoPrivate briroto, GImagePrivate image, GDrawablePrivate drawable, String hashCode)
    {
        // Initialize state
        _continueOnFailure = true;
        _briroto = briroto;
        _imageCache = (GImageCachePrivate)_briroto.getImageCache();
        _image = image;
        _drawable = drawable;
        _hashCode = hashCode;

        // Grab server post settings
        GServerPost post = _briroto.getServerPost();
        _enableSSL = post.isSslEnabled();
        _baseUrl = post.getBaseUrl();
        // Settings are copied once, so later changes to the server post do not affect this upload.
        _accessToken = post.getAccessToken();

        // Mark image as 'uploading'
        _image.setState(1);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // AvatarUploadJob Methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Deserialize received primitive.
     */
    private void parseResult(GPrimitive result)
    {
        // Assume failure
        _result = Helpers.staticString("failure");
        _error = Helpers.staticString("failure");

        // Ensure result is valid
        if (null == result) {
            return;
        }

        // Get result
        String status = result.getString(Helpers.staticString("result"));
        if (Helpers.isEmpty(status)) {
            return;
        }

        // Store result
        _result = status;

        // Validate result
        if (status.equals("ok")) {
            return;
        }

        // Extract meta
        GPrimitive meta = result.get(Helpers.staticString("meta"));
        if (null == meta) {
            return;
        }

        // Extract error
        String error = meta.getString(Helpers.staticString("error"));
        if (Helpers.isEmpty(error)) {
            return;
        }

        // Store error
        _error = error;
    }

    ////////////////////////////////////////////////////////////////////////
    // HttpJob Methods
    ////////////////////////////////////////////////////////////////////////

    public void onAbort()
    {
        // Allow HttpJob class to process
        super.onAbort();

        // Ensure we are still valid
        if (!_briroto.isStarted()) {
            return;
        }

        // Notify avatar uploader
        _briroto.getAvatarUploader().uploadingComplete(false, false);
    }

    public void onComplete()
    {
        // Allow HttpJob class to process
        super.onComplete();

        // Ensure we are still valid
        if (!_briroto.isStarted()) {
            return;
        }

        // If the image data could not be prepared, report the failure
        if (_requestAborted) {
            // Notify avatar uploader
            _briroto.getAvatarUploader().uploadingComplete(false, true);
            return;
        }

        // Check for errors
        if (!isSucceeded()) {
            // Below 13 retries nothing is reported, and the job can be retried.
            if (_retryCount > 12) {
                // Notify avatar uploader
                _briroto.getAvatarUploader().uploadingComplete(false, false);

                // Exit task
                abort();
            }
            return;
        }

        // Check output for errors
        boolean succeeded = _result.equals("ok");
        if (succeeded) {
            // Update image with new url
            _image.setUrl(_url);

            // Update image with new drawable
            _image.setDrawable(_drawable);

            // Update image with new hash
            _image.setHashCode(_hashCode);
        } else if (_error.equals("oauth_token")) {
            // Our session has been invalidated, try again
            _briroto.getAvatarUploader().sessionFailed(_accessToken, _drawable, _hashCode);
            return;
        }
        
        // Notify uploader
        _briroto.getAvatarUploader().uploadingComplete(succeeded, succeeded);
    }

    public void onPreProcess()
    {
        // Build url
        StringBuilder url = new StringBuilder(256);
        url.append((_enableSSL) ? StaticConfig.HTTPS() : StaticConfig.HTTP());
        url.append(_baseUrl);
        url.append("users/self/upload_avatar");

        // Fill buffer
        if (_drawable.getBuffer() == null) {
            // The drawable is compressed only when it has no buffer yet. Failure sets the abort
            // flag for onComplete().
            if (!_drawable.compress() || (_drawable.getBuffer() == null)) {
                _requestAborted = true;
                parseResult(null);
                return;
            }
        }

        // Pull url into connection
        _connection.setUrl(url.toString());

        // Add content-type header
        _connection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("image/jpeg"));

        // Change method to post
        _connection.setRequestMethod(2);

        // Add authorization
        setAuthorization(_accessToken);

        // Reuse local job buffers as POST body
        _connection.setRequestData(_drawable.getBuffer(), _drawable.getLength());
    }

    public void onProcessResponse()
    {
        // Ensure upload succeeded
        if (!isSucceeded()) {
            return;
        }
        GPrimitive result = JsonSerializer.toPrimitive(_connection.getResponseDataString());

        // Gather result and error
        parseResult(result);

        // Check for success
        if (_result.equals("ok")) {
            // Extract response
            GPrimitive response = result.get(Helpers.staticString("response"));
            if (null == response) {
                _result = Helpers.staticString("failure");
                return;
            }

            // Check response type
            String type = response.getString(Helpers.staticString("type"));
            if (Helpers.isEmpty(type)) {
                _result = Helpers.staticString("failure");
                return;
            }

            // Extract url
            if (type.equals("user")) {
                // Need to extract field out of 'user'
                _url = response.getString(Helpers.staticString("avatar"));
            } else if (type.equals("avatar")) {
                _url = response.getString(Helpers.staticString("url"));
            } else {
                _result = Helpers.staticString("failure");
                return;
            }

            // Store drawable in image cache
            _imageCache.saveToCache(_url, _drawable);

            // Clear buffer, as all necessary information is now in the cache
            _drawable.clearBuffer();
        }
    }

    /**
     * Error.
     */
    private String _error;

    /**
     * Briroto instance to callback upon.
     */
    private GBrirotoPrivate _briroto;

    /**
     * Hash code for image resource.
     */
    private String _hashCode;

    /**
     * Image to update.
     */
    private GImagePrivate _image;

    /**
     * Image class to work with.
     */
    private GDrawablePrivate _drawable;

    /**
     * Image cache writer.
     */
    private GImageCachePrivate _imageCache;

    /**
     * Result.
     */
    private String _result;

    /**
     * Base url.
     */
    private String _baseUrl;

    /**
     * Locally cached copy of SSL state.
     */
    private boolean _enableSSL;

    /**
     * Locally cached copy of the access token (to avoid sync. issues).
     */
    private String _accessToken;

    /**
     * URL of uploaded avatar.
     */
    private String _url;
}
