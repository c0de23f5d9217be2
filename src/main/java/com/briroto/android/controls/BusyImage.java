/*
 * An ImageView that spins a busy icon while it is flagged busy and stops spinning when its image
 * is replaced, when it is hidden, or when it leaves its window. Two flags work together:
 * _animating keeps a second rotation from being started over a running one, and _busy is what
 * isBusy reports. clearAnimation resets both, and every image setter calls it first, so any new
 * image ends the busy state.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class BusyImage extends ImageView
{
    public BusyImage(Context context)
    {
        this(context, null);
    }

    public BusyImage(Context context, AttributeSet attributes)
    {
        this(context, attributes, R.attr.brirotoBusyImageStyle);
    }

    public BusyImage(Context context, AttributeSet attributes, int defaultStyle)
    {
        super(context, attributes, defaultStyle);

        // The styled attributes are obtained and recycled without reading any value, so only the
        // default style's effect on the base view applies.
        TypedArray appearance = context.obtainStyledAttributes(attributes,
                                                               R.styleable.BrirotoBusyImage,
                                                               defaultStyle,
                                                               0);
        appearance.recycle();
    }

    /**
     * Determine if the control is currently animating.
     */
    public boolean isBusy()
    {
        return _busy;
    }

    /**
     * Stop animating and reset to non-busy image, if necessary.
     */
    @Override
    public void clearAnimation()
    {
        // super.clearAnimation runs only when this class started a rotation, but _busy is always
        // cleared.
        if (_animating)
        {
            super.clearAnimation();
            _animating = false;
        }
        _busy = false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        clearAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Start animating. Also switch to the busy image.
     */
    public void setBusy()
    {
        if (!_busy)
        {
            // Order matters: setImageResource calls clearAnimation, which resets both flags, so
            // _busy is set last or it would be undone.
            setImageResource(R.drawable.briroto_x_icon_busy);
            startAnimation();
            _busy = true;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        clearAnimation();
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        clearAnimation();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int id)
    {
        clearAnimation();
        super.setImageResource(id);
    }

    @Override
    public void setImageURI(Uri uri)
    {
        clearAnimation();
        super.setImageURI(uri);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Both INVISIBLE and GONE stop the spin; becoming VISIBLE again does not restart it, so
        // callers must call setBusy or startAnimation again.
        if (visibility != VISIBLE)
        {
            // Stop animating if becoming non-visible.
            clearAnimation();
        }

        super.setVisibility(visibility);
    }

    public void startAnimation()
    {
        if (!_animating)
        {
            // Set up the animation.
            RotateAnimation spin = new RotateAnimation(0.0f, 36000.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            // 36000 degrees over 110000 ms is 100 turns, about one turn per 1.1 s at constant
            // speed; each infinite repeat restarts at 0, which looks seamless because 36000 is a
            // multiple of 360.
            spin.setDuration(110000L);

            // Start it!
            startAnimation(spin);

            _animating = true;
        }
    }

    private boolean _busy;
    private boolean _animating;
}
