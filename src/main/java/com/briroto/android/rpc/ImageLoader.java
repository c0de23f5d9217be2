package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

/**
 * Waits for a single image change and then unregisters itself, so one instance serves one load
 * request.
 */
class ImageLoader implements GEventListener
{
    private ImageLoader(GLoadListener loadListener)
    {
        m_loadListener = loadListener;
    }

    /**
     * Notifies the listener once the image has a drawable,
     * starting to fetch the image data if needed.
     *
     * @param   image               image to load
     * @param   loadListener        listener to notify, may be null
     */
    public static void loadImage(GImage image, GLoadListener loadListener)
    {
        // image is loaded already, notify listener
        if (image.getDrawable() != null)
        {
            notifyImageLoaded(loadListener, image);
            return;
        }

        int state = image.getState();
        // State 3 returns without registering a listener or notifying, so the caller hears nothing
        // for this image.
        if (3 == state)
        {
            return;
        }

        // wait for the image to report that it has changed
        image.addListener(new ImageLoader(loadListener));

        // start async fetching of image data unless the image is in state 1
        if (1 != state)
        {
            // In state 1 the listener is registered but no new load is started; the pending change
            // event is awaited instead.
            image.load();
        }
    }

    public void eventsOccurred(GBriroto briroto, int type, int info, Object extra)
    {
        if (7 == type)
        {
            // Only bit 1 of the change info is handled; other image events leave the listener
            // registered.
            if ((info & 1) != 0)
            {
                GImage image = (GImage)extra;

                // image is still in state 1, wait for the next event
                if (1 == image.getState())
                {
                    return;
                }

                // A change that leaves no drawable still removes the listener, so the caller is
                // never notified for that attempt.
                if (null != image.getDrawable())
                {
                    notifyImageLoaded(m_loadListener, image);
                }

                // stop listening and release the load listener
                image.removeListener(Helpers.wrapThis(this));
                // Cleared so a late duplicate event cannot notify the caller a second time.
                m_loadListener = null;
            }
        }
    }

    protected static void notifyImageLoaded(GLoadListener listener, GImage image)
    {
        if (null != listener)
        {
            listener.imageLoaded(image);
        }
    }

    public interface GLoadListener extends GCommon
    {
        /**
         * Notifies the listener that image has been loaded.
         *
         * @param   image           source image
         *
         */
        public void imageLoaded(GImage image);
    }

    private GLoadListener m_loadListener;
}
