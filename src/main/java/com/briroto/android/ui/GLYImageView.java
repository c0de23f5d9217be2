package com.briroto.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GDrawable;

/**
 * An image view that shows a platform image (an avatar, say), loading it if needed and showing
 * it once it has loaded.
 */
public class GLYImageView extends ImageView
{
    /**
     * The image shown; the listener is registered on it only while the view is attached to a
     * window.
     */
    private GImage _image;

    private final GEventListener _imageListener = new GEventListener()
    {
        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // Only registered on the attached image.
            if ((BrirotoEvents.LISTENER_IMAGE == type) && (0 != (code & BrirotoEvents.IMAGE_CHANGED)))
            {
                showDrawable();
            }
        }
    };

    public GLYImageView(Context context)
    {
        super(context);
    }

    public GLYImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GLYImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the image, starting its load if it has no drawable yet; null clears the view.
     */
    public void attachImage(GImage image)
    {
        // Same image, or null again: re-registering would be pointless, and this way the listener
        // is never added twice.
        if (image == _image)
        {
            return;
        }
        if (null != _image)
        {
            // Unhooked first, so the old image's later change events cannot overwrite the new
            // image's picture.
            _image.removeListener(_imageListener);
        }

        _image = image;
        if (null == image)
        {
            setImageDrawable(null);
            return;
        }

        // The listener is only kept while the view is in a window, so a dropped view is not held
        // by the image.
        if (isAttachedToWindow())
        {
            image.addListener(_imageListener);
        }
        // Shows whatever is loaded now; if nothing is, the view stays empty until IMAGE_CHANGED
        // arrives or the view is attached.
        showDrawable();
        if (null == image.getDrawable())
        {
            // Loads only when there is no drawable yet; the result reaches the view through the
            // listener.
            image.load();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (null != _image)
        {
            _image.addListener(_imageListener);
            // It may have loaded while the view was out of the window.
            showDrawable();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removed before super returns, so no change event reaches a view that has left the
        // window.
        if (null != _image)
        {
            _image.removeListener(_imageListener);
        }
        super.onDetachedFromWindow();
    }

    private void showDrawable()
    {
        GImage image = _image;
        // Null or unloaded images clear the view rather than keep a stale picture.
        GDrawable drawable = (null == image) ? null : image.getDrawable();
        if (drawable instanceof GDrawableExt)
        {
            setImageDrawable(((GDrawableExt)drawable).getImage());
        }
        else
        {
            setImageDrawable(null);
        }
    }
}
