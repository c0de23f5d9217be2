/*
 * A circular dial view for choosing a duration of up to four hours, or for showing and adjusting
 * the time left until a target expiry. Touch gestures turn a finger position into an angle, and
 * the angle is matched to the nearest entry of an ordered table of stops. updateDuration stores
 * that stop's duration, can move the thumb and notifies listeners. onDraw then paints the ring
 * fill up to the angle, the thumb, a centre caption and tick labels from the geometry cached by
 * computeLayout. A self-reposting one-second ticker either counts the dial down toward a target
 * time in modify mode or republishes the moving expire time (now plus duration). Callers choose a
 * mode with setDurationMode or setModifyMode, and an optional TimeProvider replaces the system
 * clock in every expire-time calculation.
 */
package com.briroto.android.controls;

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

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * @class GTimerView
 * @brief View component used to select/modify duration/expire time of the briroto
 */
public class GTimerView extends View
{
    /**
     * Notified from updateDuration each time the stored duration changes, with the new value in
     * milliseconds, before the expire-time listener is told.
     */
    public interface OnDurationChangedListener
    {
        void onDurationChanged(GTimerView view, int duration);
    }

    /**
     * Receives an absolute expire time in milliseconds on the clock given by getTime; repeated
     * equal values are suppressed by notifyExpireTimeChanged.
     */
    public interface OnExpireTimeChangedListener
    {
        void onExpireTimeChanged(GTimerView view, long expireTimeMs);
    }

    /**
     * Fired when a touch gesture on the ring ends; the view drops its reference before calling, so
     * the listener must be set again to hear about a later gesture.
     */
    public interface OnUserActionCompleteListener
    {
        void onUserActionComplete(GTimerView view);
    }

    /**
     * Supplies the current time in milliseconds; when set, it replaces System.currentTimeMillis
     * for expire-time and countdown math.
     */
    public interface TimeProvider
    {
        long getTime();
    }

    /**
     * One stop on the dial: angle in radians clockwise from the 3 o'clock position (screen y grows
     * downward), duration in milliseconds, and whether a label is drawn. The table must stay
     * sorted by ascending angle and duration, because angleForDuration and segmentForAngle scan it
     * in order and stop at the first entry not below the input.
     */
    private class Segment
    {
        private boolean labeled;
        private double angle;
        private int duration;

        private Segment(boolean labeled, double angle, int duration)
        {
            this.labeled = labeled;
            this.angle = angle;
            this.duration = duration;
        }
    }

    /**
     * Runs tick, then reposts itself one second later through the view's handler, so it repeats
     * until stopTicking removes it.
     */
    private class TickRunnable implements Runnable
    {
        @Override
        public void run()
        {
            tick();
            postDelayed(this, 1000);
        }
    }

    private class TouchListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // A press inside the ring moves the thumb at once, using the smaller drag dead zone
            // around the centre.
            return handleTouch(e.getX(), e.getY(), true, true);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Drags pass the latest point with autoSnap false, so handleTouch refuses to wrap
            // across the start of the dial between successive moves.
            return handleTouch(e2.getX(), e2.getY(), true, false);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // A tap moves the thumb but returns false, so the detector does not consume the
            // ACTION_UP and onTouchEvent falls through to snap the thumb onto the nearest stop.
            handleTouch(e.getX(), e.getY(), false, true);
            return false;
        }
    }

    private static final char CHECK_CHAR = 0x2714;
    private static final char CROSS_CHAR = 0x2718;

    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    private OnDurationChangedListener durationListener;
    private OnExpireTimeChangedListener expireTimeListener;
    private OnUserActionCompleteListener userActionListener;

    private GTimerView.TimeProvider timeProvider;
    /**
     * Last value passed to the expire-time listener; it starts at 0, so a computed expire time of
     * 0 is not reported until some other value has been.
     */
    private long lastExpireTime;

    private GestureDetector gestureDetector;
    private Drawable backgroundDrawable;
    private Drawable durationDrawable;
    private Drawable fillDrawable;
    private Drawable thumbDrawable;

    private Vector<Segment> segments;
    /**
     * Non-null while a TickRunnable is posted; startTicking checks it so a second runnable is
     * never posted.
     */
    private TickRunnable ticker;

    /**
     * Geometry below is derived in pixels by computeLayout from the current size and padding, and
     * read by onDraw and handleTouch.
     */
    private float thumbTrackRadius;
    private float thumbRadius;

    private float outerRadius;
    private float innerRadius;
    private float ringDiameter;

    private float labelRadius;
    private float labelRadiusBase;
    private float labelHeight;

    private float textSize;

    private float centerX;
    private float centerY;

    private float maxTextWidth;

    private float contentWidth;
    private float contentHeight;
    private float contentMin;

    private float ringLeft;
    private float ringTop;
    private float ringRight;
    private float ringBottom;

    /**
     * Shared paint created by computeLayout, so drawing depends on computeLayout having run;
     * onDraw changes its size, colour, alignment, typeface and shadow per element, and those
     * settings carry over between draws.
     */
    private Paint textPaint;

    private Typeface regularTypeface;
    private Typeface boldTypeface;

    private int tickColorPrimary;
    private int tickColorSecondary;

    /**
     * Kept in fields because onMeasure reads them; they are set through setMinimumWidth and
     * setMinimumHeight.
     */
    private int minWidthValue;
    private int maxWidth = Integer.MAX_VALUE;

    private int minHeightValue;
    private int maxHeight = Integer.MAX_VALUE;

    /**
     * Padding cached by computeLayout; these stay 0 until computeLayout first runs, and onMeasure
     * reads the cached values.
     */
    private int paddingTop;
    private int paddingLeft;
    private int paddingRight;
    private int paddingBottom;

    private boolean showTicks = true;
    /**
     * When true, the zero stop shows a cross and the expire-now caption instead of a check mark.
     */
    private boolean modifyMode;

    /**
     * Current duration in milliseconds; -1 means none has been set, which draws the zero caption
     * and makes getExpireTime return 0 when there is no target.
     */
    private int duration = -1;
    /**
     * Absolute target time in modify mode; any value not above 0 means no target, and touches or
     * setDurationMode reset it to 0 so the dial stops following it.
     */
    private long modifyExpireTime;

    private float pressAngle;
    /**
     * Thumb angle in radians; during a drag it follows the finger exactly while duration holds the
     * nearest stop's value, and it is moved onto that stop when the gesture ends.
     */
    private double angle;
    /**
     * Set by every accepted touch and cleared when the gesture's end is handled, so the completion
     * listener fires only after a touch actually landed on the ring.
     */
    private boolean userActionPending;

    public GTimerView(Context context)
    {
        this(context, null);
    }

    public GTimerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.brirotoTimerStyle);
    }

    public GTimerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE, null);

        // defStyle is passed as the default style attribute, so the theme's brirotoTimerStyle
        // supplies values not set in XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrirotoTimer, defStyle, 0);

        maxWidth = a.getDimensionPixelSize(R.styleable.BrirotoTimer_android_maxWidth, maxWidth);
        maxHeight = a.getDimensionPixelSize(R.styleable.BrirotoTimer_android_maxHeight, maxHeight);

        // The tick-label switch is read from the includeFontPadding slot of the BrirotoTimer
        // styleable, defaulting to shown.
        showTicks = a.getBoolean(R.styleable.BrirotoTimer_android_includeFontPadding, true);

        a.recycle();

        gestureDetector = new GestureDetector(context, new TouchListener());

        Resources r = getResources();

        backgroundDrawable = r.getDrawable(R.drawable.briroto_timer_g_bg);
        fillDrawable = r.getDrawable(R.drawable.briroto_timer_g_fill);
        durationDrawable = r.getDrawable(R.drawable.briroto_timer_duration);
        thumbDrawable = r.getDrawable(R.drawable.briroto_timer_thumb);

        tickColorPrimary = r.getColor(R.color.briroto_tick_color_primary);
        tickColorSecondary = r.getColor(R.color.briroto_tick_color_secondary);

        // Stops every 5 minutes fill the first half turn, from 0 to PI for 0 to 60 minutes, with
        // every third one labeled; past the hour, stops are 15 minutes apart up to 240 minutes,
        // labeled on whole hours.
        segments = new Vector<GTimerView.Segment>();
        segments.addElement(new Segment(true, 0, 0));
        segments.addElement(new Segment(false, Math.PI / 12, 5 * 60 * 1000));
        segments.addElement(new Segment(false, Math.PI / 6, 10 * 60 * 1000));
        segments.addElement(new Segment(true, Math.PI / 4, 15 * 60 * 1000));
        segments.addElement(new Segment(false, Math.PI / 3, 20 * 60 * 1000));
        segments.addElement(new Segment(false, 5 * Math.PI / 12, 25 * 60 * 1000));
        segments.addElement(new Segment(true, Math.PI / 2, 30 * 60 * 1000));
        segments.addElement(new Segment(false, 7 * Math.PI / 12, 35 * 60 * 1000));
        segments.addElement(new Segment(false, 2 * Math.PI / 3, 40 * 60 * 1000));
        segments.addElement(new Segment(true, 3 * Math.PI / 4, 45 * 60 * 1000));
        segments.addElement(new Segment(false, 5 * Math.PI / 6, 50 * 60 * 1000));
        segments.addElement(new Segment(false, 11 * Math.PI / 12, 55 * 60 * 1000));
        segments.addElement(new Segment(true, Math.PI, 60 * 60 * 1000));
        // beyond one hour, every 15 minutes advance the angle by PI / 16
        segments.addElement(new Segment(false, 3.3379421944391554, 75 * 60 * 1000));
        segments.addElement(new Segment(false, 3.5342917352885173, 90 * 60 * 1000));
        segments.addElement(new Segment(false, 3.730641276137879, 105 * 60 * 1000));
        segments.addElement(new Segment(true, 3.9269908169872414, 120 * 60 * 1000));
        segments.addElement(new Segment(false, 4.123340357836604, 135 * 60 * 1000));
        segments.addElement(new Segment(false, 4.319689898685965, 150 * 60 * 1000));
        segments.addElement(new Segment(false, 4.516039439535327, 165 * 60 * 1000));
        segments.addElement(new Segment(true, 4.71238898038469, 180 * 60 * 1000));
        segments.addElement(new Segment(false, 4.908738521234052, 195 * 60 * 1000));
        segments.addElement(new Segment(false, 5.105088062083414, 210 * 60 * 1000));
        segments.addElement(new Segment(false, 5.301437602932776, 225 * 60 * 1000));
        segments.addElement(new Segment(true, 5.497787143782138, 240 * 60 * 1000));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Removing the pending callback keeps the view from being reposted after detach;
        // listeners, time provider and typefaces are dropped too, so a reattached view needs them
        // set again.
        stopTicking();

        durationListener = null;
        expireTimeListener = null;
        userActionListener = null;
        timeProvider = null;

        regularTypeface = null;
        boldTypeface = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Geometry and the shared paint are rebuilt from the new size here, before the next onDraw
        // reads them.
        computeLayout();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Min and max start from the stored limits; EXACTLY pins both to the spec size, AT_MOST
        // only lowers the max, and UNSPECIFIED keeps the stored limits.
        int max_width = maxWidth;
        int min_width = minWidthValue;

        if (MeasureSpec.EXACTLY == widthMode)
        {
            min_width = widthSize;
            max_width = min_width;
        }
        else if (MeasureSpec.AT_MOST == widthMode)
        {
            max_width = widthSize;
        }

        int max_height = maxHeight;
        int min_height = minHeightValue;

        if (MeasureSpec.EXACTLY == heightMode)
        {
            min_height = heightSize;
            max_height = min_height;
        }
        else if (MeasureSpec.AT_MOST == heightMode)
        {
            max_height = heightSize;
        }

        // With no usable size from either spec, the default View measurement is used.
        if (widthSize <= 0 && heightSize <= 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int w = Math.max(0, widthSize - (paddingLeft + paddingRight));
        int h = Math.max(0, heightSize - (paddingTop + paddingBottom));

        // keep the content area square, fitted to the smaller side
        if ((widthSize > 0) && ((heightSize <= 0) || (w <= h)))
        {
            // Example: widthSize 400 and heightSize 600 with no padding give w 400 and h 600, so
            // height becomes 400; widthSize 0 with heightSize 300 takes the else branch and width
            // becomes 300.
            if ((heightSize <= 0) || ((widthSize > 0) && (h > w)))
            {
                heightSize = w + paddingTop + paddingBottom;
            }
        }
        else
        {
            widthSize = h + paddingLeft + paddingRight;
        }

        // Each axis is then clamped into its min and max, so an EXACTLY spec always yields its
        // exact size even if the result is no longer square.
        setMeasuredDimension(Math.min(Math.max(widthSize, min_width), max_width), Math.min(Math.max(heightSize, min_height), max_height));
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas)
    {
        float rx;

        Path path = new Path();

        // Up to 7 minutes the fill is clipped to a fixed small wedge at the zero position instead
        // of an arc; since the fill is drawn only from 5 minutes up, that wedge shows just for 5
        // to 7 minutes.
        if (duration <= 7 * 60 * 1000)
        {
            float y = (outerRadius - innerRadius) / 2;

            path.moveTo(centerX, centerY);

            // The first edge runs from the centre to a point right of the ring and above the
            // horizontal, so the clip also covers a little area on the upper side of the start.
            path.lineTo(centerX + (outerRadius * 1.1f), centerY - (ringDiameter / 3.5f));
            path.lineTo(centerX + (outerRadius * 1.1f), centerY + y);

            path.lineTo(centerX, centerY + y);
        }
        else
        {
            path.moveTo(centerX, centerY);
            path.lineTo(centerX + (outerRadius * 1.1f), centerY - (ringDiameter / 3.5f));

            // Path.arcTo takes degrees; the arc sweeps clockwise from 0 to the thumb angle on a
            // rectangle one pixel larger than the ring, and the line it adds from the previous
            // point to the arc start closes the wedge.
            rx = (float)(180 * angle / Math.PI);

            RectF area = new RectF(ringLeft - 1, ringTop - 1, ringRight + 1, ringBottom + 1);
            path.arcTo(area, 0f, rx);
        }

        backgroundDrawable.setBounds((int)ringLeft, (int)ringTop, (int)(ringRight + 0.5f), (int)(ringBottom + 0.5f));
        backgroundDrawable.draw(canvas);

        if (duration >= 5 * 60 * 1000)
        {
            canvas.save();

            // Any exception from clipping or drawing the fill is swallowed; restore still runs, so
            // the save stays balanced.
            try
            {
                canvas.clipPath(path);

                fillDrawable.setBounds((int)ringLeft, (int)ringTop, (int)(ringRight + 0.5f), (int)(ringBottom + 0.5f));
                fillDrawable.draw(canvas);
            }
            catch (Exception ignored) {}

            canvas.restore();
        }

        canvas.save();

        // The centre image is a square of side 0.86 times the outer radius, centred on the dial.
        int size = (int)(outerRadius * 0.43);
        int dd = size * 2;
        canvas.translate(centerX - size, centerY - size);

        durationDrawable.setBounds(0, 0, dd, dd);
        durationDrawable.draw(canvas);

        canvas.restore();

        String text = null;
        int res = 0;

        // Minutes round up: 61,000 ms gives 2, 60,000 gives 1, and the unset -1 gives 0, which
        // selects the check or cross caption.
        int mm = (int)((duration + MINUTE_MILLIS - 1) / MINUTE_MILLIS);

        int hh = mm / 60;
        mm = mm % 60;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(55, 55, 55));

        // Mixed hours and minutes draw a single h:mm line (75 minutes shows 1:15) and leave res at
        // 0, which skips the two-line block below; whole hours or plain minutes set a number plus
        // a singular or plural caption resource.
        if (hh > 0)
        {
            if (mm > 0)
            {
                float sze = ringDiameter / 6;
                textPaint.setTextSize(sze);

                drawShadowedText(canvas, centerX, centerY + (sze / 2.8f), textPaint, String.format("%d:%02d", hh, mm));
            }
            else
            {
                text = String.valueOf(hh);
                res = (1 == hh ? R.string.briroto_timer_hour : R.string.briroto_timer_hours);
            }
        }
        else if (mm > 0)
        {
            text = String.valueOf(mm);
            res = (1 == mm ? R.string.briroto_timer_minute : R.string.briroto_timer_minutes);
        }
        else
        {
            if (modifyMode)
            {
                text = String.valueOf(CROSS_CHAR);
                res = R.string.briroto_timer_expire_now;
            }
            else
            {
                text = String.valueOf(CHECK_CHAR);
                res = R.string.briroto_timer_check_in;
            }
        }

        // Two-line layout: the large value sits above the centre and the smaller caption below it,
        // both placed from the same half-height y.
        if (res > 0)
        {
            float sze = ringDiameter / 4.5f;
            float spaceY = ringDiameter / 14;
            float y = (sze + spaceY) / 2;

            textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
            textPaint.setTextSize(sze);

            drawShadowedText(canvas, centerX, centerY - y + sze - (sze * 0.15f), textPaint, String.valueOf(text));

            textPaint.setTypeface(getTypeface(Typeface.NORMAL));
            textPaint.setTextSize(spaceY);

            drawShadowedText(canvas, centerX, centerY + y - (sze * 0.1f), textPaint, getResources().getString(res));
        }

        // The thumb centre lies on the track midway between the inner and outer radius, at the
        // current angle.
        rx = centerX + thumbTrackRadius * (float)Math.cos(angle);
        float ry = centerY + thumbTrackRadius * (float)Math.sin(angle);

        thumbDrawable.setBounds((int)(rx - thumbRadius), (int)(ry - thumbRadius), (int)(rx + thumbRadius + 0.5f), (int)(ry + thumbRadius + 0.5f));
        thumbDrawable.draw(canvas);

        if (showTicks)
        {
            textPaint.setTypeface(getTypeface(Typeface.BOLD));
            textPaint.setTextSize(textSize);

            float cx;
            float cy;

            for (Segment segment : segments)
            {
                if (!segment.labeled)
                {
                    continue;
                }

                // Labels use a vertical radius half a label taller than the horizontal one, so
                // labels above and below the ring clear it as far as those at the sides.
                cx = centerX + labelRadiusBase * (float)Math.cos(segment.angle);
                cy = centerY + labelRadius * (float)Math.sin(segment.angle);

                float y = cy + (textSize / 2.65f);

                // Labels show whole hours past the hour and minutes below it, for example 1 at 60
                // minutes and 15 at 15 minutes; the zero stop shows the check or cross glyph.
                if (segment.duration > 0)
                {
                    hh = (int)(segment.duration / HOUR_MILLIS);
                    mm = (int)((segment.duration / MINUTE_MILLIS) % 60);

                    text = (hh > 0 ? String.valueOf(hh) : String.valueOf(mm));
                }
                else
                {
                    text = String.valueOf(modifyMode ? CROSS_CHAR : CHECK_CHAR);
                }

                // Stops at or below the current duration use the primary colour, marking the
                // covered range.
                textPaint.setColor(segment.duration <= duration ? tickColorPrimary : tickColorSecondary);
                // Labels left of centre are right-aligned and those right of it left-aligned, so
                // text extends away from the ring; within a pixel of the vertical axis they are
                // centred.
                textPaint.setTextAlign(centerX - cx > 1.0f ? Paint.Align.RIGHT : (cx - centerX > 1.0f ? Paint.Align.LEFT : Paint.Align.CENTER));

                drawShadowedText(canvas, cx, y, textPaint, text);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isClickable())
        {
            return false;
        }

        int action = Reflection._MotionEvent.getActionMasked(event);

        // While the detector consumes events, every ancestor is told not to intercept, so a
        // scrolling container does not take over a drag around the dial.
        if (gestureDetector.onTouchEvent(event))
        {
            ViewParent parent = getParent();

            while (null != parent)
            {
                parent.requestDisallowInterceptTouchEvent(true);
                parent = parent.getParent();
            }

            return true;
        }

        // An up or cancel the detector did not consume ends the gesture: the raw angle is matched
        // to the nearest stop, and the thumb angle is reset from that stop's duration.
        if ((MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action))
        {
            Segment segment = segmentForAngle(angle);

            if (null != segment)
            {
                clearModifyTime();

                if (updateDuration(segment.duration, true))
                {
                    invalidate();
                }

                // The completion listener is cleared before it is called, so it runs once per
                // setting.
                if (userActionPending)
                {
                    if (null != userActionListener)
                    {
                        OnUserActionCompleteListener listener = userActionListener;
                        userActionListener = null;
                        listener.onUserActionComplete(this);
                    }

                    userActionPending = false;
                }
            }
            else if (0f != pressAngle)
            {
                pressAngle = 0f;
                invalidate();
            }
        }

        // While clickable, every event is reported handled, so the view keeps receiving the rest
        // of the gesture.
        return true;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        super.setPadding(left, top, right, bottom);

        // Cached padding and geometry are refreshed at once because onMeasure and onDraw read the
        // cached values.
        computeLayout();
    }

    @Override
    public void setMinimumWidth(int minWidth)
    {
        minWidthValue = minWidth;
        super.setMinimumWidth(minWidth);
    }

    @Override
    public void setMinimumHeight(int minHeight)
    {
        minHeightValue = minHeight;
        super.setMinimumHeight(minHeight);
    }

    private void computeLayout()
    {
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        contentWidth = Math.max(0, getWidth() - (paddingLeft + paddingRight));
        contentHeight = Math.max(0, getHeight() - (paddingTop + paddingBottom));

        contentMin = Math.min(contentWidth, contentHeight);

        centerX = (contentWidth / 2) + paddingLeft;
        centerY = (contentHeight / 2) + paddingTop;

        // Label text size is 1/14 of the smaller content side, and the gaps around labels are
        // 1/2.5 of that.
        textSize = contentMin / 14;

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(getTypeface(Typeface.BOLD));
        textPaint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);

        float spaceX = textSize / 2.5f;
        float spaceY = textSize / 2.5f;

        // With labels, the ring shrinks to leave room on each side for the widest label glyph plus
        // a gap horizontally, and one label height plus a gap vertically. Example: 280 by 280 with
        // no padding gives textSize 20 and gap 8, so the diameter is min(264 - 2w, 224); if the
        // widest glyph w is at most 20 px, the diameter is 224, outer radius 112, inner 67.2,
        // thumb track 89.6 and thumb radius 30.24.
        if (showTicks)
        {
            maxTextWidth = Math.max(Math.max(textPaint.measureText("1"), textPaint.measureText(String.valueOf(CHECK_CHAR))),
                    textPaint.measureText(String.valueOf(CROSS_CHAR)));
            labelHeight = textSize;

            ringDiameter = Math.min(contentWidth - ((maxTextWidth + spaceX) * 2), contentHeight - ((labelHeight + spaceY) * 2));
        }
        else
        {
            maxTextWidth = 0f;
            labelHeight = 0f;

            ringDiameter = Math.min(contentWidth, contentHeight);
        }

        outerRadius = ringDiameter / 2;
        innerRadius = 0.6f * outerRadius;

        thumbTrackRadius = (outerRadius + innerRadius) / 2;

        // Labels start one gap outside the ring; labelRadius adds half a label height for vertical
        // placement.
        labelRadiusBase = outerRadius + spaceX;

        labelRadius = outerRadius + spaceX + (labelHeight / 2);

        thumbRadius = ((outerRadius - innerRadius) / 2) * 1.35f;

        ringLeft = centerX - outerRadius;
        ringRight = centerX + outerRadius;
        ringTop = centerY - outerRadius;
        ringBottom = centerY + outerRadius;
    }

    /**
     * Draws the text twice, first with a dark shadow offset upward, then with a light shadow
     * offset downward; the shadow radius is 1/32 of the text size capped at 1 px, e.g. 0.5 for 16
     * px text. The paint keeps the light shadow afterwards.
     */
    void drawShadowedText(Canvas canvas, float x, float y, Paint p, String text)
    {
        float radius = Math.min(p.getTextSize() / 32.0f, 1.0f);

        p.setShadowLayer(radius, 0.0f, -radius, Color.rgb(0x6D, 0x6D, 0x6D));
        canvas.drawText(text, x, y, p);

        p.setShadowLayer(radius, 0.0f, radius, Color.rgb(0xFC, 0xFC, 0xFC));
        canvas.drawText(text, x, y, p);
    }

    /**
     * Interpolates linearly between the last stop at or below the duration and the first stop at
     * or above it. Example: 450,000 ms lies halfway between the 5 and 10 minute stops, so the
     * result is halfway between PI/12 and PI/6, i.e. PI/8. An exact match sets both ends to the
     * same stop and returns its angle; negative durations return the first angle and durations
     * past the table return the last.
     */
    private double angleForDuration(int duration)
    {
        Segment prev = segments.firstElement();
        Segment next = segments.lastElement();

        for (Segment segment : segments)
        {
            if (duration >= segment.duration)
            {
                prev = segment;
            }

            if (duration <= segment.duration)
            {
                next = segment;
                break;
            }
        }

        if (next.duration <= prev.duration)
        {
            return next.angle;
        }

        return ((next.duration - duration) * prev.angle + (duration - prev.duration) * next.angle) / (next.duration - prev.duration);
    }

    /**
     * Returns the stop nearest to the angle; an exact tie between two stops goes to the lower one.
     * Example: 0.2 rad lies between 0 and PI/12 and is nearer PI/12, so the 5-minute stop is
     * chosen. Angles past the last stop return the last one.
     */
    private Segment segmentForAngle(double angle)
    {
        Segment prev = segments.firstElement();
        Segment next = segments.lastElement();

        for (Segment segment : segments)
        {
            if (angle > segment.angle)
            {
                prev = segment;
                continue;
            }

            if (angle <= segment.angle)
            {
                next = segment;
                break;
            }
        }

        return (angle - prev.angle > next.angle - angle ? next : prev);
    }

    /**
     * Falls back to the platform default typefaces when none were set by setTypefaces, or after
     * detach cleared them.
     */
    private Typeface getTypeface(int style)
    {
        if (Typeface.BOLD == style)
        {
            return (null == boldTypeface ? Typeface.DEFAULT_BOLD : boldTypeface);
        }
        else
        {
            return (null == regularTypeface ? Typeface.DEFAULT : regularTypeface);
        }
    }

    private boolean handleTouch(float x, float y, boolean drag, boolean autoSnap)
    {
        boolean updated = false;

        double r = Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));

        // Touches inside a dead zone around the centre, a third of the inner radius for presses
        // and drags or the full inner radius for taps, or farther than contentMin / 1.8 from it,
        // are ignored and reported unhandled.
        if (r < (drag ? (innerRadius / 3) : innerRadius) || r > contentMin / 1.8f)
        {
            return false;
        }

        // atan2 gives -PI to PI with y downward, so after normalising to 0 to 2PI the angle grows
        // clockwise from 3 o'clock, matching the stop table.
        double a = Math.atan2(y - centerY, x - centerX);

        while (a > 2 * Math.PI)
        {
            a -= 2 * Math.PI;
        }

        while (a < 0)
        {
            a += 2 * Math.PI;
        }

        // angles past the last tick snap to the nearer end of the dial
        if (a >= 5.890486225480862)
        {
            a = segments.firstElement().angle;
        }
        else if (a > segments.lastElement().angle)
        {
            a = segments.lastElement().angle;
        }

        // Example: with the thumb near zero, a drag landing at 5.6 rad is first clamped to the
        // last stop; then, since the old angle is below PI/4 and the new one is above 3PI/2, it is
        // pinned back to zero instead of jumping to four hours.
        if (!autoSnap)
        {
            // while dragging, do not jump across the start of the dial
            if (angle < (float)(Math.PI / 4) && a > (float)(3 * Math.PI / 2))
            {
                a = segments.firstElement().angle;
            }
            else if (angle > (float)(3 * Math.PI / 2) && a < (float)(Math.PI / 4))
            {
                a = segments.lastElement().angle;
            }
        }

        // The raw angle is kept so the thumb tracks the finger; only the duration is quantised,
        // through the nearest stop.
        if (angle != a)
        {
            angle = a;
            updated = true;
        }

        clearModifyTime();

        userActionPending = true;

        if (updateDuration(segmentForAngle(a).duration, false) || updated)
        {
            invalidate();
        }

        return true;
    }

    /**
     * Durations above the last stop are clamped to it (240 minutes); smaller values, including 0
     * and -1, pass unchanged. With updateAngle the thumb angle is recomputed by interpolation;
     * otherwise the caller's angle stands. Returns whether angle or duration changed, so callers
     * know to invalidate.
     */
    private boolean updateDuration(int duration, boolean updateAngle)
    {
        if (duration > segments.lastElement().duration)
        {
            duration = segments.lastElement().duration;
        }

        boolean updated = false;

        if (updateAngle)
        {
            double a = angleForDuration(duration);

            if (angle != a)
            {
                angle = a;
                updated = true;
            }
        }

        if (this.duration != duration)
        {
            this.duration = duration;

            updated = true;

            // Listeners are told in order: the duration listener first, then the expire-time
            // listener through notifyExpireTimeChanged.
            if (null != durationListener)
            {
                durationListener.onDurationChanged(this, duration);
            }

            notifyExpireTimeChanged();
        }

        // Called on every update, even an unchanged one; startTicking itself decides whether a
        // ticker is needed.
        startTicking();

        return updated;
    }

    /**
     * setLayerType is looked up by reflection; if the lookup or the call throws, the exception is
     * ignored and the view keeps its current layer type.
     */
    private static void setLayerTypeCompat(View view, int type, Paint paint)
    {
        try
        {
            Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
            method.invoke(view, type, paint);
        }
        catch (Exception ignored) {}
    }

    private long getTime()
    {
        return (null != timeProvider ? timeProvider.getTime() : System.currentTimeMillis());
    }

    private boolean hasModifyTime()
    {
        return (modifyExpireTime > 0);
    }

    private void clearModifyTime()
    {
        modifyExpireTime = 0;
    }

    /**
     * Starts only when something needs updating each second: a countdown target or an expire-time
     * listener.
     */
    private void startTicking()
    {
        if (null == ticker && (hasModifyTime() || null != expireTimeListener))
        {
            ticker = new TickRunnable();
            postDelayed(ticker, 1000);
        }
    }

    private void stopTicking()
    {
        if (null != ticker)
        {
            removeCallbacks(ticker);
            ticker = null;
        }
    }

    /**
     * With a target, the remaining time is clamped at 0 and pushed through updateDuration with the
     * angle, so the dial counts down; e.g. a target 90,000 ms ahead sets duration 90,000, places
     * the thumb 0.3 of the way to the 5-minute stop and shows 2 minutes. Without a target, only
     * the expire time is republished, since now plus duration moves every second.
     */
    private void tick()
    {
        if (hasModifyTime())
        {
            long time = getTime();

            long remaining = (modifyExpireTime > time ? modifyExpireTime - time : 0);

            if (updateDuration((int)remaining, true))
            {
                invalidate();
            }

            return;
        }

        notifyExpireTimeChanged();
    }

    /**
     * Reports only when the value differs from the last one reported.
     */
    private void notifyExpireTimeChanged()
    {
        if (null != expireTimeListener)
        {
            long expire = getExpireTime();

            if (lastExpireTime != expire)
            {
                lastExpireTime = expire;
                expireTimeListener.onExpireTimeChanged(this, expire);
            }
        }
    }

    /**
     * @brief Gets current duration.
     *
     * @return Current duration.
     */
    public int getDuration()
    {
        return duration;
    }

    /**
     * @brief Gets current expire time.
     *
     * @return Current expire time.
     */
    public long getExpireTime()
    {
        // A modify-mode target wins; otherwise the expire time is now plus the duration, or 0
        // while no duration has been set.
        long time = modifyExpireTime;

        if (time <= 0)
        {
            if (duration >= 0)
            {
                time = getTime() + duration;
            }
            else
            {
                time = 0;
            }
        }

        return time;
    }

    /**
     * @brief Sets current time provider.
     *
     * @param provider TimeProvider.
     */
    public void setTimeProvider(GTimerView.TimeProvider provider)
    {
        timeProvider = provider;
    }

    /**
     * @brief Sets fill drawable.
     *
     * @param resId Drawable resource id.
     */
    public void setFillDrawable(int resId)
    {
        fillDrawable = getResources().getDrawable(resId);
    }

    /**
     * @brief Sets regular and bold typefaces.
     *
     * @param regular Regular typeface.
     * @param bold Bold typeface.
     */
    public void setTypefaces(Typeface regular, Typeface bold)
    {
        regularTypeface = regular;
        boldTypeface = bold;
    }

    /**
     * @brief Sets primary tick label color.
     *
     * @param color Primary tick label color.
     */
    public void setTickColorPrimary(int color)
    {
        tickColorPrimary = color;
    }

    /**
     * @brief Shows or hides tick labels.
     *
     * @param show If true, tick labels are shown, otherwise they are hidden.
     */
    public void showTicks(boolean show)
    {
        // computeLayout also reads this flag to size the ring with or without room for labels, and
        // it runs only on size or padding changes.
        showTicks = show;
    }

    /**
     * @brief Sets duration change listener.
     *
     * @param listener Listener.
     */
    public void setOnDurationChangedListener(GTimerView.OnDurationChangedListener listener)
    {
        durationListener = listener;
    }

    /**
     * @brief Sets expire time change listener.
     *
     * @param listener Listener.
     */
    public void setOnExpireTimeChangedListener(GTimerView.OnExpireTimeChangedListener listener)
    {
        expireTimeListener = listener;

        // A non-null listener starts the ticker, so the moving expire time is republished every
        // second.
        if (null != expireTimeListener)
        {
            startTicking();
        }
    }

    /**
     * @brief Sets user action complete listener.
     *
     * @param listener Listener.
     */
    public void setOnUserActionCompleteListener(GTimerView.OnUserActionCompleteListener listener)
    {
        userActionListener = listener;
    }

    /**
     * @brief Sets duration mode.
     *
     * @param duration Base duration.
     */
    public void setDurationMode(int duration)
    {
        // Leaving modify mode drops any countdown target; the duration is then set and the thumb
        // moved to its interpolated angle.
        modifyMode = false;

        clearModifyTime();

        if (updateDuration(duration, true))
        {
            invalidate();
        }
    }

    /**
     * @brief Sets modify mode.
     *
     * @param expireTime Target expire time.
     */
    public void setModifyMode(long expireTime)
    {
        modifyMode = true;
        // An immediate tick brings the dial to the remaining time before the first one-second
        // callback; a target at or below 0 counts as no target, so tick then only republishes the
        // expire time.
        modifyExpireTime = expireTime;

        tick();
        startTicking();
    }
}
