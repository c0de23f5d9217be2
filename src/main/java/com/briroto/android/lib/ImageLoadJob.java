package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Loads one image, first from the disk cache and then through the content resolver. The result is
 * delivered on the handler.
 */
class ImageLoadJob extends BaseJob
{
    /**
     * Constructs a job used to load a single image.
     *
     * @param briroto       Briroto
     * @param image  GImage
     */
    public ImageLoadJob(GBrirotoPrivate briroto, GImagePrivate image)
    {
        mBriroto = briroto;
        mImage = image;
        mUrl = image.getUrl();
        mImageCache = mBriroto.getImageCachePrivate();
        mContentResolver = mBriroto.getContentResolver();
        final int cache = mImage.getSupportedCache();
        // Bit 1 of the supported cache mask allows memory caching and bit 2 allows disk caching.
        mMemoryCacheable = (0 != (cache & 1));
        mDiskCacheable = (0 != (cache & 2));
        mLoadedFromCache = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onAbort()
    {
        super.onAbort();
        mImage.setState(3);
    }

    /** {@inheritDoc} */
    @Override
    public void onComplete()
    {
        super.onComplete();
        if (!mBriroto.isStarted())
        {
            return;
        }
        if (null != mDrawable)
        {
            mImage.setDrawable(mDrawable);
            mImage.setState(2);
            mImage.eventsOccurred(mBriroto, 7, 1, mImage);
            // The flag is set only when memory caching is allowed, so the image is memory-cached
            // then, whatever its source.
            if (mLoadedFromCache)
            {
                mImageCache.getMemoryCache().cache(mUrl, mDrawable);
            }
        }
        else
        {
            // Failure or a null load leaves the state at 3, the same state an abort sets.
            mImage.setState(3);
            mImage.eventsOccurred(mBriroto, 7, 1, mImage);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onProcess()
    {
        // NOTE: Yield briefly before loading.
        Concurrent.sleep(sleepMillis);

        //!
        //! First try to pull the image from the disk cache, if it exists.
        //!
        if (mDiskCacheable)
        {
            GDrawablePrivate drawable = (GDrawablePrivate)CoreFactory.createDrawable();
            if (mImageCache.extractFromCache(mUrl, drawable))
            {
                if (mMemoryCacheable)
                {
                    mLoadedFromCache = true;
                }
                mDrawable = drawable;
                return;
            }
        }

        //!
        //! If it doesn't exist then load the image through the content resolver.
        //!
        GUri uri = UriImpl.parse(mUrl);
        GDrawablePrivate drawable = (GDrawablePrivate)mContentResolver.load(uri);
        if (null != drawable)
        {
            if (mMemoryCacheable)
            {
                mLoadedFromCache = true;
            }
            if (mDiskCacheable)
            {
                //!
                //! Cache the drawable so it doesn't need to be pulled again.
                //!
                mImageCache.saveToCache(mUrl, drawable);
            }
            mDrawable = drawable;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean useHandler()
    {
        return true;
    }

    //!
    //! Sleep period (in milliseconds) used to yield.
    //!
    public static final long sleepMillis = 30;

    private GDrawablePrivate mDrawable;
    private GImageCachePrivate mImageCache;
    private GContentResolver mContentResolver;
    private GBrirotoPrivate mBriroto;
    private GImagePrivate mImage;
    private String mUrl;
    private boolean mMemoryCacheable;
    private boolean mDiskCacheable;
    private boolean mLoadedFromCache;
}
