package com.briroto.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

/**
 * Extends the basic ToggleButton by adding scroll gestures.
 *
 * Adjusts the padding depending on the checked state.
 *
 */
public class ToggleButton extends android.widget.ToggleButton {

    private GestureDetector gestureDetector;
    private float density = 1.0f;

    /**
     * Construct a control this way only if we're going to set it completely
     * manually later.
     *
     * @param context Current application context.
     */
    public ToggleButton(Context context) {
        this(context, null);
    }

    /**
     * Construct a control via layout XML.
     *
     * @param context Current application context.
     * @param attrs XML based attributes.
     */
    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.brirotoToggleButtonStyle);
    }

    /**
     * Construct a control via layout XML.
     *
     * @param context Current application context.
     * @param attrs XML based attributes.
     * @param defStyle Default style.
     */
    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Resources resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        // The styled attributes are read but not used; recycling is still required after obtaining
        // them.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BrirotoToggleButton, defStyle, 0);
        attributes.recycle();
        // Padding must match the initial checked state before any toggle happens.
        updatePadding(isChecked());
    }

    private class ToggleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            playSoundEffect(SoundEffectConstants.CLICK);
            toggle();
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent motionEvent0, MotionEvent motionEvent1, float distX, float distY) {
            // distX is previous minus current x, so a positive value means a swipe to the left,
            // which unchecks.
            if (distX > 2.0f) {
                // Only a state change plays the click, so continuous scrolling in one direction
                // clicks once.
                if (isChecked()) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    setChecked(false);
                }
            } else if (distX < -2.0f) {
                if (!isChecked()) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    setChecked(true);
                }
            }
            return true;
        }
    }

    /**
     * The wider padding sits on the side away from the thumb: left when unchecked, right when
     * checked.
     */
    private void updatePadding(boolean checked) {
        final int smallVal = dpToPixelSize(10);
        final int largeVal = dpToPixelSize(36);
        if (checked) {
            setPadding(smallVal, 0, largeVal, 0);
        } else {
            setPadding(largeVal, 0, smallVal, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setup listening for gestures (or tap)
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new ToggleGestureListener());
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Cancel events are not forwarded, so a cancelled gesture is never turned into
                    // a toggle.
                    if (gestureDetector != null && v != null && event != null && MotionEvent.ACTION_CANCEL != Reflection._MotionEvent.getActionMasked(event)) {
                        try {
                            gestureDetector.onTouchEvent(event);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    // Always consumes the touch so the base ToggleButton never handles clicks
                    // itself; toggling happens only through the gesture listener.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleanup anything related to the gestures/taps
        if (gestureDetector != null) {
            // Dropping the listener with the detector lets the next attach rebuild both.
            setOnTouchListener(null);
            gestureDetector = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setChecked(boolean checked) {
        // Padding is updated before the state changes so the redraw uses the new layout.
        updatePadding(checked);
        super.setChecked(checked);
    }

    public int dpToPixelSize(float dpSize) {
        // Rounds to nearest; with density 1.5, 10 dp gives 15 px and 36 dp gives 54 px. Results of
        // zero or less become 1.
        final int ret = (int) (dpSize * density + 0.5f);
        if (ret <= 0) {
            return 1;
        }
        return ret;
    }
}
