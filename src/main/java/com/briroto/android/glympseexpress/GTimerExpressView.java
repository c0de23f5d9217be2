/*
 * Draws a circular duration dial with a draggable thumb, letting the user pick a time span from a
 * fixed table of ticks or watch a live countdown to a given expiry time. Touches pass through a
 * GestureDetector into handleRotationMotion, which moves the thumb angle and sets the duration to
 * the nearest tick. Lifting the finger snaps the angle to that tick as well. In countdown mode (a
 * positive expire time), a runnable reposted every second recomputes the remaining duration and
 * maps it back to an angle by interpolating between ticks. Rotation, duration and expire time are
 * shared state that onDraw reads; computeLayout must run on a size or padding change before
 * drawing, because it creates the Paint and every radius.
 */
package com.briroto.android.glympseexpress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.briroto.android.hal.Reflection;

import java.lang.reflect.Method;
import java.util.Vector;

public class GTimerExpressView extends View
{
    /**
     * Glyphs drawn for the zero tick and for the center label when no minutes remain; onDraw uses
     * the second in modify mode and the first otherwise.
     */
    private static final char CHECK_CHAR = (char)0x2714;
    private static final char EXPIRE_CHAR = (char)0x2718;

    /**
     * Millisecond conversions used by onDraw to turn durations into hour and minute labels.
     */
    private static final long MS_PER_MINUTE = 1000 * 60;
    private static final long MS_PER_HOUR = 1000 * 3600;

    /**
     * Called from setDuration only when the stored duration actually changes, with the value
     * already clamped to the last tick.
     */
    public interface OnDurationChangedListener
    {
        void onDurationChanged(GTimerExpressView view, int duration);
    }

    /**
     * Receives getExpireTime whenever it differs from the last value reported; while a listener is
     * set, the one-second timer keeps running even outside countdown mode.
     */
    public interface OnExpireTimeChangedListener
    {
        void onExpireTimeChanged(GTimerExpressView view, long time);
    }

    /**
     * Fired at most once per registration: onTouchEvent clears the field before invoking it, so it
     * must be set again to hear about a later drag.
     */
    public interface OnUserActionCompleteListener
    {
        void onUserActionComplete(GTimerExpressView view);
    }

    /**
     * When set, supplies every "now" value read through getTime in place of
     * System.currentTimeMillis.
     */
    public interface TimeProvider
    {
        long getTime();
    }

    /**
     * One stop on the dial. Only visible ticks get a label. The constructor's table grows in both
     * rotation (radians) and duration (milliseconds), and getRotation and getTick rely on that
     * order when they scan it front to back.
     */
    private class Tick
    {
        private boolean _visible;
        private double _rotation;
        private int _duration;

        private Tick(boolean visible, double rotation, int duration)
        {
            _visible = visible;
            _rotation = rotation;
            _duration = duration;
        }
    }

    /**
     * onDown and onScroll accept a touch down to a third of the inner radius from the center.
     * onSingleTapUp returns false, so the up event falls through to onTouchEvent's ACTION_UP
     * branch, which snaps the angle and notifies the listener.
     */
    private class TimerGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // A down snaps straight to the touched angle, even across the wrap point.
            return handleRotationMotion(e.getX(), e.getY(), true, true);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Scrolling follows the finger without snapping, so the wrap-around guard in
            // handleRotationMotion stops a drag from jumping between the two ends of the dial.
            return handleRotationMotion(e2.getX(), e2.getY(), true, false);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            handleRotationMotion(e.getX(), e.getY(), false, true);
            return false;
        }
    }

    /**
     * Reposts itself every 1000 ms after running timerAction; only stopTimer removes it, and
     * startTimerIfNeeded keeps a single instance in _runnable.
     */
    private class TimerRunnable implements Runnable
    {
        @Override
        public void run()
        {
            timerAction();
            postDelayed(this, 1000);
        }
    }

    /**
     * When false, no tick labels are drawn and the track fills the whole body instead of leaving a
     * margin for them.
     */
    private boolean _showTicks = true;

    /**
     * Mirrors of the values passed to setMinimumWidth and setMinimumHeight, used as lower bounds
     * in onMeasure.
     */
    private int _minWidth;
    private int _minHeight;
    /**
     * Upper bounds read from the style attributes; they stay unbounded unless the style sets them.
     */
    private int _maxWidth = Integer.MAX_VALUE;
    private int _maxHeight = Integer.MAX_VALUE;
    private int _padLeft;
    private int _padTop;
    private int _padRight;
    private int _padBottom;

    /**
     * A positive value means countdown mode: timerAction derives the duration from it.
     * stopCountdown sets it back to 0.
     */
    private long _expireTime;
    private TimerRunnable _runnable;

    private float _xCenter;
    private float _yCenter;
    private float _bodyWidth;
    private float _bodyHeight;
    private float _bodySize;
    private float _trackSize;
    private float _trackLeft;
    private float _trackRight;
    private float _trackTop;
    private float _trackBottom;
    private float _outerRadius;
    private float _middleRadius;
    private float _innerRadius;
    private float _textRadiusEdgeX;
    private float _textRadiusCenterY;
    private float _thumbRadius;
    private float _cxText;
    private float _cyText;
    private float _tickHeight;

    /**
     * Thumb angle in radians from atan2 in screen coordinates, so it grows clockwise from the
     * positive x axis. During a drag it can rest between ticks.
     */
    private double _rotation;
    private float _slideRatio;

    private Paint _paint;
    private Typeface _normalTypeface;
    private Typeface _boldTypeface;

    private TimeProvider _timeProvider;
    private OnDurationChangedListener _onDurationChangedListener;
    private OnExpireTimeChangedListener _onExpireTimeChangedListener;
    private OnUserActionCompleteListener _onUserActionCompleteListener;
    private GestureDetector _gestureDetector;

    private Vector<Tick> _ticks;

    /**
     * Chooses the second zero glyph and its string over the first; only setModifyMode sets it and
     * only setDurationMode clears it.
     */
    private boolean _modifyMode;
    /**
     * Set by any accepted rotation touch and cleared on the following up or cancel, after the
     * completion listener has fired.
     */
    private boolean _userModified;
    /**
     * Last expire time given to the listener, so that repeated timer ticks report only real
     * changes.
     */
    private long _lastExpireTime;
    /**
     * Milliseconds, -1 until first set; while it is negative, getExpireTime returns 0 outside
     * countdown mode.
     */
    private int _duration = -1;

    private Drawable _durationCircle;
    private Drawable _gBackDrawable;
    private Drawable _gFillDrawable;
    private Drawable _thumbDrawable;

    private int _tickColorPrimary;
    private int _tickColorSecondary;

    public GTimerExpressView(Context context)
    {
        this(context, null);
    }

    public GTimerExpressView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.brirotoTimerStyle);
    }

    public GTimerExpressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Requests layer type 1 through reflection, so construction still succeeds where the
        // method is missing; any failure is swallowed.
        setLayerTypeIfPossible(this, 1, null);

        // Attribute indices: 0 = max width, 1 = max height, 2 = show ticks
        TypedArray a = context.obtainStyledAttributes(attrs, com.briroto.android.controls.R.styleable.BrirotoTimer, defStyle, 0);
        _maxWidth = a.getDimensionPixelSize(0, _maxWidth);
        _maxHeight = a.getDimensionPixelSize(1, _maxHeight);
        _showTicks = a.getBoolean(2, true);
        a.recycle();

        // Every touch that onTouchEvent accepts goes through this detector first.
        _gestureDetector = new GestureDetector(context, new TimerGestureListener());

        Resources resources = getResources();

        _gBackDrawable = resources.getDrawable(R.drawable.briroto_timer_g_bg);
        _gFillDrawable = resources.getDrawable(R.drawable.briroto_timer_g_fill);
        _durationCircle = resources.getDrawable(R.drawable.briroto_timer_duration);
        _thumbDrawable = resources.getDrawable(R.drawable.briroto_timer_thumb);

        _tickColorPrimary = resources.getColor(R.color.briroto_tick_color_primary);
        _tickColorSecondary = resources.getColor(R.color.briroto_tick_color_secondary);

        // The first tick (duration 0, rotation 0) and the last (720 minutes) bound the dial:
        // setDuration clamps to the last, and handleRotationMotion clamps angles to both ends.
        _ticks = new Vector<Tick>();
        _ticks.addElement(new Tick(true, 0.0, 0));
        _ticks.addElement(new Tick(false, 0.2617993877991494, 1000 * 60 * 5));
        _ticks.addElement(new Tick(false, 0.5235987755982988, 1000 * 60 * 10));
        _ticks.addElement(new Tick(true, 0.7853981633974483, 1000 * 60 * 15));
        _ticks.addElement(new Tick(false, 1.0471975511965976, 1000 * 60 * 20));
        _ticks.addElement(new Tick(false, 1.308996938995747, 1000 * 60 * 25));
        _ticks.addElement(new Tick(true, 1.5707963267948966, 1000 * 60 * 30));
        _ticks.addElement(new Tick(true, 2.356194490192345, 1000 * 60 * 45));
        _ticks.addElement(new Tick(true, 3.141592653589793, 1000 * 60 * 60));
        _ticks.addElement(new Tick(false, 3.3379421944391554, 1000 * 60 * 75));
        _ticks.addElement(new Tick(false, 3.5342917352885173, 1000 * 60 * 90));
        _ticks.addElement(new Tick(false, 3.730641276137879, 1000 * 60 * 105));
        _ticks.addElement(new Tick(true, 3.9269908169872414, 1000 * 60 * 120));
        _ticks.addElement(new Tick(false, 4.123340357836604, 1000 * 60 * 150));
        _ticks.addElement(new Tick(false, 4.319689898685965, 1000 * 60 * 180));
        _ticks.addElement(new Tick(false, 4.516039439535327, 1000 * 60 * 210));
        _ticks.addElement(new Tick(true, 4.71238898038469, 1000 * 60 * 240));
        _ticks.addElement(new Tick(false, 4.81056375080937, 1000 * 60 * 300));
        _ticks.addElement(new Tick(false, 4.908738521234052, 1000 * 60 * 360));
        _ticks.addElement(new Tick(false, 5.006913291658733, 1000 * 60 * 420));
        _ticks.addElement(new Tick(false, 5.105088062083414, 1000 * 60 * 480));
        _ticks.addElement(new Tick(false, 5.203262832508095, 1000 * 60 * 540));
        _ticks.addElement(new Tick(false, 5.301437602932776, 1000 * 60 * 600));
        _ticks.addElement(new Tick(false, 5.399612373357457, 1000 * 60 * 660));
        _ticks.addElement(new Tick(true, 5.497787143782138, 1000 * 60 * 720));
    }

    /**
     * Derives every size used by onDraw and handleRotationMotion from the current view size and
     * padding; runs from onSizeChanged and setPadding.
     */
    private void computeLayout()
    {
        // Grab padding values
        _padLeft = getPaddingLeft();
        _padTop = getPaddingTop();
        _padRight = getPaddingRight();
        _padBottom = getPaddingBottom();
        // Compute usable space on which to layout
        _bodyWidth = Math.max(0, getWidth() - (_padLeft + _padRight));
        _bodyHeight = Math.max(0, getHeight() - (_padTop + _padBottom));
        // Compute other dimensions
        _bodySize = Math.min(_bodyWidth, _bodyHeight);
        _xCenter = _padLeft + (_bodyWidth / 2);
        _yCenter = _padTop + (_bodyHeight / 2);
        _tickHeight = _bodySize / 14;

        // The Paint is created only here, so onDraw and drawEngravedText depend on a layout having
        // happened first.
        _paint = new Paint();
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(_tickHeight);
        _paint.setAntiAlias(true);
        _paint.setSubpixelText(true);
        _paint.setTypeface(getTypeface(Typeface.BOLD));
        _paint.setShadowLayer(1, 0, 1, Color.WHITE);

        float padding = _tickHeight / 2.5f;

        if (_showTicks)
        {
            // Label width is the widest of a digit and the two zero glyphs, so labels fit beside
            // the track on every side.
            _cxText = Math.max(_paint.measureText("1"), _paint.measureText(String.valueOf(CHECK_CHAR)));
            _cxText = Math.max(_cxText, _paint.measureText(String.valueOf(EXPIRE_CHAR)));
            _cyText = _tickHeight;

            // Each axis gives up one label width (or height) plus padding on both sides, and the
            // track takes the smaller remainder so it stays circular.
            float sw = _bodyWidth - ((_cxText + padding) * 2);
            float sh = _bodyHeight - ((_cyText + padding) * 2);
            _trackSize = Math.min(sw, sh);
        }
        else
        {
            _cxText = _cyText = 0;
            _trackSize = Math.min(_bodyWidth, _bodyHeight);
        }

        // Worked example without ticks on a 280 px body: outer 140, inner 84, middle 112, thumb
        // radius (56 / 2) * 1.35 = 37.8, so the thumb is a bit wider than the ring it rides on.
        _outerRadius = _trackSize / 2;
        _innerRadius = _outerRadius * 0.6f;
        _middleRadius = (_outerRadius + _innerRadius) / 2;
        // Labels sit just outside the ring; the vertical radius also adds half the text height so
        // that labels above and below clear the track.
        _textRadiusEdgeX = _outerRadius + padding;
        _textRadiusCenterY = _outerRadius + padding + (_cyText / 2);
        _thumbRadius = ((_outerRadius - _innerRadius) / 2) * 1.35f;

        _trackLeft = _xCenter - _outerRadius;
        _trackRight = _xCenter + _outerRadius;
        _trackTop = _yCenter - _outerRadius;
        _trackBottom = _yCenter + _outerRadius;
    }

    void drawEngravedText(
        Canvas cv, float x, float y, Paint p, String text)
    {
        // Draws the text twice, with a dark shadow offset upward and then a light one offset
        // downward. The shadow radius is textSize / 32, capped at 1 px. The paint keeps the light
        // shadow afterward.
        float radius = Math.min(p.getTextSize() / 32, 1.0f);
        p.setShadowLayer(radius, 0, -radius, Color.rgb(109, 109, 109));
        cv.drawText(text, x, y, p);
        p.setShadowLayer(radius, 0, radius, Color.rgb(252, 252, 252));
        cv.drawText(text, x, y, p);
    }

    /**
     * Compares against _lastExpireTime so the listener hears each distinct value only once.
     * Outside countdown mode the value follows the clock, so each timer tick usually reports a new
     * one.
     */
    private void fireExpireTimeEventIfNeeded()
    {
        if (null != _onExpireTimeChangedListener)
        {
            final long expireTime = getExpireTime();
            if (_lastExpireTime != expireTime)
            {
                _lastExpireTime = expireTime;

                _onExpireTimeChangedListener.onExpireTimeChanged(this, expireTime);
            }
        }
    }

    /**
     * Get expire time.
     */
    public long getExpireTime()
    {
        // Countdown mode returns the stored expiry as is. Otherwise it is now plus the duration,
        // e.g. a 15 minute duration at time T gives T + 900000.
        long expireTime = _expireTime;

        if (expireTime <= 0)
        {
            expireTime = (_duration >= 0) ? (getTime() + _duration) : 0;
        }

        return expireTime;
    }

    /**
     * Maps a duration to an angle by linear interpolation between the surrounding ticks. For
     * example, 450000 ms falls between the 5 and 10 minute ticks, and the weights (600000 -
     * 450000) and (450000 - 300000) over 300000 give the midpoint of their rotations. A duration
     * equal to a tick, below 0, or above the last tick leaves start and end the same and returns
     * that tick's exact rotation.
     */
    private double getRotation(int duration)
    {
        Tick startTick = _ticks.firstElement();
        Tick endTick = _ticks.lastElement();

        for (Tick tick : _ticks)
        {
            if (duration >= tick._duration)
            {
                startTick = tick;
            }

            if (duration <= tick._duration)
            {
                endTick = tick;
                break;
            }
        }
        // Exact rotation at start tick
        if (endTick._duration <= startTick._duration)
        {
            return endTick._rotation;
        }
        // Approximate rotation between start and end ticks
        return (((endTick._duration - duration) * startTick._rotation) + ((duration - startTick._duration) * endTick._rotation)) / (endTick._duration - startTick._duration);
    }

    /**
     * Returns the tick whose rotation is nearest the given angle. Ties go to the lower tick, and
     * any angle at or below the first tick's rotation returns the first tick.
     */
    private Tick getTick(double rotation)
    {
        Tick startTick = _ticks.firstElement();
        Tick endTick = _ticks.lastElement();
        for (Tick tick : _ticks)
        {
            if (rotation > tick._rotation)
            {
                startTick = tick;
            }

            if (rotation <= tick._rotation)
            {
                endTick = tick;
                break;
            }
        }
        // Return closest tick
        return (rotation - startTick._rotation) > (endTick._rotation - rotation) ? endTick : startTick;
    }

    /**
     * Falls back to the platform default faces when setTypefaces has not supplied one or
     * onDetachedFromWindow has cleared them.
     */
    private Typeface getTypeface(int style)
    {
        if (Typeface.BOLD == style)
        {
            return (_boldTypeface != null) ? _boldTypeface : Typeface.DEFAULT_BOLD;
        }

        return (_normalTypeface != null) ? _normalTypeface : Typeface.DEFAULT;
    }

    /**
     * Turns a touch point into a thumb angle and a tick duration. It returns false only when the
     * point lies outside the ring band, so the gesture detector treats the touch as unhandled.
     * Otherwise it returns true after updating state.
     */
    private boolean handleRotationMotion(float x, float y, boolean allowInsideTouch, boolean snapToClosestTick)
    {
        boolean shouldPerformRedraw = false;

        float tx = _xCenter;
        float ty = _yCenter;
        float tr = _innerRadius;
        float de = _bodySize / 1.8f;

        double xDistance = (tx - x) * (tx - x);
        double yDistance = (ty - y) * (ty - y);
        // The band runs from the inner radius (or a third of it when inside touches are allowed)
        // out to bodySize / 1.8, which reaches beyond the track into the label margin.
        if (Math.sqrt(xDistance + yDistance) < (allowInsideTouch ? (tr / 3.0f) : tr) || Math.sqrt(xDistance + yDistance) > de)
        {
            return false;
        }

        // The loops normalize the angle into one full turn starting at 0 so it can be compared
        // with the tick rotations.
        double rotation = Math.atan2((double)(y - _yCenter), (double)(x - _xCenter));
        while (rotation > 6.283185307179586) rotation -= 6.283185307179586;
        while (rotation < 0.0) rotation += 6.283185307179586;

        // Angles at or past the first threshold count as the start of the dial. Angles in the gap
        // between the last tick and that threshold stick to the last tick, so the thumb never
        // rests in the empty wedge.
        if (rotation >= 5.890486225480862)
        {
            rotation = _ticks.firstElement()._rotation;
        }
        else if (rotation > _ticks.lastElement()._rotation)
        {
            rotation = _ticks.lastElement()._rotation;
        }

        if (false == snapToClosestTick)
        {
            // Don't allow large jumps unless snap to closest tick is set
            if (_rotation < 0.7853982f && rotation > 4.712389f)
            {
                // Without this, a drag across the wrap point would jump from the shortest to the
                // longest duration or back in one move.
                rotation = _ticks.firstElement()._rotation;
            }
            else if (_rotation > 4.712389f && rotation < 0.7853982f)
            {
                rotation = _ticks.lastElement()._rotation;
            }
        }

        if (_rotation != rotation)
        {
            _rotation = rotation;
            shouldPerformRedraw = true;
        }

        // Any touch on the dial ends a countdown, so the timer stops overwriting the user's
        // choice.
        stopCountdown();

        _userModified = true;

        // Passes false so the duration snaps to the nearest tick while the thumb stays exactly
        // under the finger; the angle snaps only on the up event.
        shouldPerformRedraw |= setDuration(getTick(rotation)._duration, false);
        if (shouldPerformRedraw)
        {
            invalidate();
        }

        return true;
    }

    /**
     * Stores a duration and returns whether a redraw is needed. With andRotation it also moves the
     * thumb to the interpolated angle. There is only an upper clamp, so a negative value such as
     * -1 is stored as is.
     */
    private boolean setDuration(int duration, boolean andRotation)
    {
        boolean shouldPerformRedraw = false;

        if (duration > _ticks.lastElement()._duration)
        {
            duration = _ticks.lastElement()._duration;
        }
        // Only reset rotation if requested
        if (andRotation)
        {
            double rot = getRotation(duration);
            if (_rotation != rot)
            {
                _rotation = rot;
                shouldPerformRedraw = true;
            }
        }

        if (_duration != duration)
        {
            _duration = duration;

            if (null != _onDurationChangedListener)
            {
                _onDurationChangedListener.onDurationChanged(this, duration);
            }

            // The expire time depends on the duration outside countdown mode, so a duration change
            // may move it.
            fireExpireTimeEventIfNeeded();

            shouldPerformRedraw = true;
        }

        // Runs on every call so that entering countdown mode or adding a listener starts the
        // timer. It is a no-op when a timer already exists.
        startTimerIfNeeded();

        return shouldPerformRedraw;
    }

    /**
     * Calls the method reflectively so the class needs no compile-time reference to it; any
     * exception, including the method being missing, is swallowed.
     */
    private static void setLayerTypeIfPossible(View view, int type, Paint paint)
    {
        try
        {
            Method m;
            m = View.class.getMethod("setLayerType", int.class, Paint.class);
            m.invoke(view, type, paint);
        }
        catch (Exception e)
        {
        }
    }

    private void startTimerIfNeeded()
    {
        // Only one runnable exists at a time, and it starts only when there is something to
        // update: a countdown or an expire-time listener.
        if (null == _runnable && (isCountdownMode() || _onExpireTimeChangedListener != null))
        {
            final int interval = 1000;

            _runnable = new TimerRunnable();
            postDelayed(_runnable, interval);
        }
    }

    private long getTime()
    {
        // Every "now" in this class goes through this method, so a provider controls both the
        // countdown and the expire times reported.
        return (_timeProvider != null) ? _timeProvider.getTime() : System.currentTimeMillis();
    }

    private boolean isCountdownMode()
    {
        return (_expireTime > 0);
    }

    private void stopCountdown()
    {
        _expireTime = 0;
    }

    private void stopTimer()
    {
        if (null != _runnable)
        {
            removeCallbacks(_runnable);
            _runnable = null;
        }
    }

    /**
     * Called each second and once directly from setModifyMode. In countdown mode it sets the
     * remaining time as the duration and moves the thumb; otherwise it only reports expire-time
     * changes.
     */
    private void timerAction()
    {
        if (isCountdownMode())
        {
            long currTime = getTime();
            long dUntil = _expireTime - currTime;
            // Remaining time is clamped at 0. For example, 90000 ms left puts the thumb between
            // the 0 and 5 minute ticks, and onDraw shows 2 minutes.
            boolean shouldRedraw = setDuration((dUntil > 0) ? ((int)dUntil) : 0, true);
            if (shouldRedraw)
            {
                invalidate();
            }
        }
        else
        {
            fireExpireTimeEventIfNeeded();
        }
    }

    public int getDuration()
    {
        return _duration;
    }


    /**
     * Switches to a plain duration: it leaves modify mode, ends any countdown and moves the thumb
     * to the duration's interpolated angle.
     */
    public void setDurationMode(int duration)
    {
        _modifyMode = false;
        stopCountdown();
        if (setDuration(duration, true))
        {
            invalidate();
        }
    }

    public void setFillDrawable(int resId)
    {
        // Nothing is invalidated, so the new fill appears on the next redraw.
        _gFillDrawable = getResources().getDrawable(resId);
    }

    @Override
    public void setMinimumHeight(int minHeight)
    {
        // Kept locally because onMeasure reads these bounds directly.
        _minHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    @Override
    public void setMinimumWidth(int minWidth)
    {
        _minWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    public void setOnDurationChangedListener(OnDurationChangedListener listener)
    {
        _onDurationChangedListener = listener;
    }

    /**
     * Set onExpireTimeChanged listener.
     */
    public void setOnExpireTimeChangedListener(OnExpireTimeChangedListener listener)
    {
        // Adding a listener can start the timer even without a countdown; setting null does not
        // stop a running timer.
        _onExpireTimeChangedListener = listener;

        if (listener != null)
        {
            startTimerIfNeeded();
        }
    }

    public void setOnUserActionCompleteListener(OnUserActionCompleteListener listener)
    {
        _onUserActionCompleteListener = listener;
    }

    /**
     * Set modify mode.
     */
    public void setModifyMode(long expireTime)
    {
        // A non-positive expireTime leaves countdown mode off, and timerAction then only reports
        // the expire time.
        _modifyMode = true;
        _expireTime = expireTime;

        // Run now rather than waiting for the first tick, so the duration and thumb match the
        // expiry at once.
        timerAction();

        startTimerIfNeeded();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        super.setPadding(left, top, right, bottom);
        // Padding feeds every radius, so the layout is recomputed right away.
        computeLayout();
    }

    public void setTickColorPrimary(int color)
    {
        // Nothing is invalidated here; the new color shows on the next draw.
        _tickColorPrimary = color;
    }

    public void setTimeProvider(TimeProvider provider)
    {
        _timeProvider = provider;
    }

    public void setTypefaces(Typeface normalTypeface, Typeface boldTypeface)
    {
        _normalTypeface = normalTypeface;
        _boldTypeface = boldTypeface;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Non-clickable views ignore touches entirely and let them pass to parents.
        if (!isClickable())
        {
            return false;
        }

        final int actionMasked = Reflection._MotionEvent.getActionMasked(event);

        // When the detector accepts the touch, every ancestor is told not to intercept, so a
        // scrolling container cannot steal the drag.
        if (_gestureDetector.onTouchEvent(event))
        {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent())
            {
                parent.requestDisallowInterceptTouchEvent(true);
            }

            return true;
        }
        else if (MotionEvent.ACTION_CANCEL == actionMasked || MotionEvent.ACTION_UP == actionMasked)
        {
            // On release or cancel, the thumb snaps to the nearest tick and the duration is set
            // from that tick, even if the touch never moved it.
            Tick currTick = getTick(_rotation);
            if (currTick != null)
            {
                stopCountdown();

                if (setDuration(currTick._duration, true))
                {
                    invalidate();
                }

                // The completion event fires only after a drag that changed state, and only once
                // per listener registration.
                if (_userModified)
                {
                    if (_onUserActionCompleteListener != null)
                    {
                        OnUserActionCompleteListener listener = _onUserActionCompleteListener;
                        _onUserActionCompleteListener = null;
                        listener.onUserActionComplete(this);
                    }

                    _userModified = false;
                }
            }
            else if (0 != _slideRatio)
            {
                _slideRatio = 0;
                invalidate();
            }

            return true;
        }

        return true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops the repeating runnable and drops every callback, the clock and the typefaces;
        // after reattaching, listeners must be set again, and the timer restarts only on the next
        // startTimerIfNeeded.
        stopTimer();

        _onDurationChangedListener = null;
        _onExpireTimeChangedListener = null;
        _onUserActionCompleteListener = null;

        _timeProvider = null;

        _normalTypeface = null;
        _boldTypeface = null;
    }

    /**
     * Draw the view.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        RectF track;
        // The clip path limits the fill drawable to the elapsed part of the ring.
        Path clipPath = new Path();
        // 420000 ms = 7 minutes
        if (_duration <= 420000)
        {
            // Short durations use a fixed wedge instead of an arc.
            float yOffset = (_outerRadius - _innerRadius) / 2;

            clipPath.moveTo(_xCenter, _yCenter);
            clipPath.lineTo(_xCenter + (_outerRadius * 1.1f), _yCenter - (_trackSize / 3.5f));
            clipPath.lineTo(_xCenter + (_outerRadius * 1.1f), _yCenter + yOffset);
            clipPath.lineTo(_xCenter, _yCenter + yOffset);
        }
        else
        {
            clipPath.moveTo(_xCenter, _yCenter);
            clipPath.lineTo(_xCenter + (_outerRadius * 1.1f), _yCenter - (_trackSize / 3.5f));
            // arcTo takes degrees, so the radian rotation is converted, and the arc sweeps from
            // angle 0 to the thumb.
            float angle = (float)(_rotation * 180 / Math.PI);
            float padding = 1.0f;
            clipPath.arcTo(new RectF(_trackLeft - padding, _trackTop - padding, _trackRight + padding, _trackBottom + padding), 0, angle);
        }
        // Draw background g drawable
        track = new RectF(_trackLeft, _trackTop, _trackRight, _trackBottom);
        // The background ring is always drawn in full; the fill is layered over it.
        _gBackDrawable.setBounds((int)track.left, (int)track.top, (int)(track.right + 0.5f), (int)(track.bottom + 0.5f));
        _gBackDrawable.draw(canvas);
        // Draw clipped fill to represent the time bar
        if (_duration >= 300000)
        {
            // Below 5 minutes no fill is drawn at all, and a clip failure skips the fill without
            // aborting the draw.
            canvas.save();
            // Clipping failures are ignored
            try
            {
                canvas.clipPath(clipPath);

                track = new RectF(_trackLeft, _trackTop, _trackRight, _trackBottom);
                _gFillDrawable.setBounds((int)track.left, (int)track.top, (int)(track.right + 0.5f), (int)(track.bottom + 0.5f));
                _gFillDrawable.draw(canvas);
            }
            catch (Exception e)
            {
            }

            canvas.restore();
        }
        // Draw inner center circle and duration
        canvas.save();
        {
            // The center disc is 0.86 of the outer radius across.
            int width = (int)(_outerRadius * 0.43);
            int diameter = width * 2;

            canvas.translate(_xCenter - width, _yCenter - width);
            _durationCircle.setBounds(0, 0, diameter, diameter);
            _durationCircle.draw(canvas);
        }
        canvas.restore();

        // Minutes are rounded up, so 1 ms still reads as 1 minute. For example, 5400000 ms gives
        // 90 minutes and is drawn as "1:30", while exactly 3600000 ms shows "1" with the singular
        // hour string.
        int totalMins = (int)((_duration + 59999) / MS_PER_MINUTE);
        int hr = (int)(totalMins / 60);
        int min = (int)(totalMins % 60);

        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setColor(Color.rgb(55, 55, 55));

        String text;
        int rid;
        if (hr > 0)
        {
            if (min > 0)
            {
                // Hours and minutes are drawn as a single "h:mm" label
                float textSize = _trackSize / 6.0f;
                _paint.setTextSize(textSize);
                drawEngravedText(canvas, _xCenter, _yCenter + (textSize / 2.8f), _paint, String.format("%d:%02d", hr, min));
                // rid 0 means the combined label has already been drawn and the two-line block
                // below is skipped.
                rid = 0;
                text = null;
            }
            else
            {
                text = String.valueOf(hr);
                rid = (1 == hr) ? R.string.briroto_timer_hour : R.string.briroto_timer_hours;
            }
        }
        else if (min > 0)
        {
            text = String.valueOf(min);
            rid = (1 == min) ? R.string.briroto_timer_minute : R.string.briroto_timer_minutes;
        }
        else if (_modifyMode)
        {
            text = String.valueOf(EXPIRE_CHAR);
            rid = R.string.briroto_timer_expire_now;
        }
        else
        {
            text = String.valueOf(CHECK_CHAR);
            rid = R.string.briroto_timer_check_in;
        }
        // Draws a large value line above a small description line, both centered on the dial.
        if (rid > 0)
        {
            String str = getResources().getString(rid);

            float space = _trackSize / 14.0f;
            float textSize = _trackSize / 4.5f;
            float hrTextSize = textSize;
            float descSize = space;

            _paint.setColor(Color.rgb(51, 51, 51));
            _paint.setTextSize(hrTextSize);
            drawEngravedText(
                    canvas,
                    _xCenter,
                    _yCenter - ((hrTextSize + descSize) / 2) + hrTextSize - (hrTextSize * 0.15f),
                    _paint,
                    String.valueOf(text));
            // The description switches the shared paint to the normal face; the tick section sets
            // bold again before drawing labels.
            _paint.setTypeface(getTypeface(Typeface.NORMAL));
            _paint.setTextSize(descSize);
            drawEngravedText(canvas, _xCenter, _yCenter + ((hrTextSize + descSize) / 2) - (hrTextSize * 0.1f), _paint, str);
        }
        // Draw thumb drawable at the current rotation on the track
        float radius1 = _middleRadius;
        float radius2 = _thumbRadius;
        // The thumb rides the middle of the ring at the current angle, using the same clockwise
        // screen angle as the touch code.
        float pointOnCircleX = _xCenter + (radius1 * (float)Math.cos(_rotation));
        float pointOnCircleY = _yCenter + (radius1 * (float)Math.sin(_rotation));

        _thumbDrawable.setBounds(
            (int)(pointOnCircleX - radius2),
            (int)(pointOnCircleY - radius2),
            (int)(pointOnCircleX + radius2 + 0.5f),
            (int)(pointOnCircleY + radius2 + 0.5f));
        _thumbDrawable.draw(canvas);
        // Draw tick marks
        if (_showTicks)
        {
            // Restores the bold face and tick size, since the center labels changed both on the
            // shared paint.
            _paint.setTypeface(getTypeface(Typeface.BOLD));
            _paint.setTextSize(_tickHeight);

            for (Tick tick : _ticks)
            {
                if (tick._visible)
                {
                    // Horizontal and vertical use different radii so that labels above and below
                    // clear the track; the offset then moves the baseline down to center the
                    // glyphs.
                    float x = _xCenter + (_textRadiusEdgeX * (float)Math.cos(tick._rotation));
                    float y = _yCenter + (_textRadiusCenterY * (float)Math.sin(tick._rotation));
                    y += _tickHeight / 2.65f;

                    String text2;
                    if (tick._duration > 0)
                    {
                        // Ticks of an hour or more show whole hours and shorter ones show minutes,
                        // e.g. 15 minutes gives "15" and 120 minutes gives "2".
                        int hrCount = (int)(tick._duration / MS_PER_HOUR);
                        int minsLeft = (int)(tick._duration / MS_PER_MINUTE) % 60;
                        String mins = (hrCount > 0) ? String.valueOf(hrCount) : String.valueOf(minsLeft);
                        text2 = String.valueOf(mins);
                    }
                    else
                    {
                        text2 = String.valueOf(_modifyMode ? EXPIRE_CHAR : CHECK_CHAR);
                    }

                    // Ticks up to the current duration use the primary color, marking the covered
                    // part of the dial.
                    _paint.setColor((tick._duration <= _duration) ? _tickColorPrimary : _tickColorSecondary);

                    // Labels left of center align right and labels right of center align left, so
                    // the text grows away from the ring; labels within 1 px of center stay
                    // centered.
                    _paint.setTextAlign((_xCenter - x) > 1 ? Paint.Align.RIGHT : (x - _xCenter) > 1 ? Paint.Align.LEFT : Paint.Align.CENTER);
                    drawEngravedText(canvas, x, y, _paint, text2);
                }
            }
        }
    }

    /**
     * Measure view based on padding and content.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Aims for a square track. EXACTLY pins both bounds to the given size, and AT_MOST only
        // caps the maximum.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthBase = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightBase = MeasureSpec.getSize(heightMeasureSpec);
        int minWidth = _minWidth;
        int maxWidth = _maxWidth;
        int minHeight = _minHeight;
        int maxHeight = _maxHeight;

        if (MeasureSpec.EXACTLY == widthMode)
        {
            minWidth = maxWidth = widthBase;
        }
        else if (MeasureSpec.AT_MOST == widthMode)
        {
            maxWidth = widthBase;
        }
        if (MeasureSpec.EXACTLY == heightMode)
        {
            minHeight = maxHeight = heightBase;
        }
        else if (MeasureSpec.AT_MOST == heightMode)
        {
            maxHeight = heightBase;
        }

        // With no size hint on either axis, the View default applies.
        if ((heightBase <= 0) && (widthBase <= 0))
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Padding comes from the fields set by the last computeLayout, so before the first layout
        // it counts as zero.
        int leftRight = _padLeft + _padRight;
        int topBottom = _padTop + _padBottom;
        int availW = Math.max(0, widthBase - leftRight);
        int availH = Math.max(0, heightBase - topBottom);

        int autoWidth;
        int autoHeight;
        // The smaller usable side decides. For example, 400 by 600 with no padding gives availW
        // 400 <= availH 600, so the view measures 400 by 400. An unspecified height (0) follows
        // the width.
        if ((widthBase > 0) && ((heightBase <= 0) || (availW <= availH)))
        {
            autoWidth = widthBase;
            autoHeight = ((heightBase <= 0) || (availH > availW)) ? (availW + topBottom) : heightBase;
        }
        else
        {
            autoWidth = availH + leftRight;
            autoHeight = heightBase;
        }

        // The min and max bounds are applied last, so a style max can shrink even an EXACTLY size.
        autoWidth = Math.min((Math.max(autoWidth, minWidth)), maxWidth);
        autoHeight = Math.min((Math.max(autoHeight, minHeight)), maxHeight);

        setMeasuredDimension(autoWidth, autoHeight);
    }

    /**
     * Layout components on size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The layout is recomputed before super is notified, so the new radii are ready for the
        // next draw.
        computeLayout();

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
