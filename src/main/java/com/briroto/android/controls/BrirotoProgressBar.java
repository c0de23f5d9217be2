/*
 * Draws a horizontal progress bar from two bitmaps, a background and a fill, each cut into a left
 * cap, a stretchable middle and a right cap. setColorSet decodes the bitmap pair for the chosen
 * color and computes the three source rectangles of each. Both constructors call it with the blue
 * set, so the rectangles exist before the first draw. onDraw stretches the background across the
 * full width, then draws the fill over the left part that the progress covers. setProgress keeps
 * its own copy of the value, which getProgress and onDraw read, and schedules a redraw.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

/**
 * Simple class for displaying a segmented progress bar.
 *
 */
public class BrirotoProgressBar extends ProgressBar {
    private static final boolean DEBUG = false;
    private static final String TAG = "BrirotoProgressBar";

    public static enum BAR_COLOR {
        COLOR_ORANGE,
        COLOR_BLUE,
    }

    protected Paint paint = null;
    protected Bitmap fillBitmap = null;
    protected Bitmap bgBitmap = null;
    protected int progress = 0;
    /**
     * Source rectangles inside the bitmaps. All start empty, with top 0, and setColorSet sizes
     * them from the last decoded bitmaps.
     */
    protected Rect bgLeftRect = new Rect(0, 0, 0, 0), bgRightRect = new Rect(0, 0, 0, 0), bgMiddleRect = new Rect(0, 0, 0, 0);
    protected Rect fillLeftRect = new Rect(0, 0, 0, 0), fillRightRect = new Rect(0, 0, 0, 0), fillMiddleRect = new Rect(0, 0, 0, 0);
    private Rect scratchRect = new Rect();
    /**
     * Destination rectangles reused by onDraw on every frame, so drawing allocates no Rect.
     */
    private Rect drawRect = new Rect();
    private Rect drawRect2 = new Rect();

    public BrirotoProgressBar(Context context) {
        super(context);
        setColorSet(context, BAR_COLOR.COLOR_BLUE);
    }

    public BrirotoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSet(context, BAR_COLOR.COLOR_BLUE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int maxX = getWidth();

        // Draw the background
        canvas.drawBitmap(bgBitmap, bgLeftRect, bgLeftRect, null);

        // The middle slice is stretched from the end of the left cap to the start of the right
        // cap, so only the middle changes with the view width.
        drawRect.left = bgMiddleRect.left;
        drawRect.bottom = bgMiddleRect.bottom;
        drawRect.top = bgMiddleRect.top;
        drawRect.right = maxX - bgRightRect.width();
        canvas.drawBitmap(bgBitmap, bgMiddleRect, drawRect, null);

        drawRect.left = maxX - bgRightRect.width();
        drawRect.right = maxX;
        canvas.drawBitmap(bgBitmap, bgRightRect, drawRect, null);


        // Draw the completed segments
        int currentProgress = this.getProgress();
        // Progress counts as a percentage of the view width. For example, width 300 and progress
        // 40 give 300 * 40 / 100 = 120.
        int completedWidth = maxX * currentProgress / 100;
        // The fill's left cap uses the same rectangle as source and destination, so it is cropped
        // at completedWidth rather than scaled.
        drawRect.set(fillLeftRect);
        if (drawRect.right > completedWidth) {
            drawRect.right = completedWidth;
        }

        // Draw the rest of the fill
        int lastRight = drawRect.right;
        canvas.drawBitmap(fillBitmap, drawRect, drawRect, null);
        // The fill's middle destination reuses the background geometry, so the fill lines up with
        // the background slices.
        drawRect.left = bgMiddleRect.left;
        drawRect.bottom = bgMiddleRect.bottom;
        drawRect.top = bgMiddleRect.top;
        drawRect.right = maxX - bgRightRect.width();
        // The middle is drawn only if the left cap stopped short of completedWidth. It ends at
        // completedWidth or where the right cap begins, whichever comes first.
        if (lastRight < completedWidth) {
            if (drawRect.right > completedWidth) {
                drawRect.right = completedWidth;
            }
            lastRight = drawRect.right;
            canvas.drawBitmap(fillBitmap, fillMiddleRect, drawRect, null);
        }
        // The right cap is reached only near full progress. For 20-pixel bitmaps in a 300-wide
        // view at 100, the middle ends at 291 and the cap covers 291..300.
        if (lastRight < completedWidth) {
            drawRect2.set(fillRightRect);
            // The source is trimmed to the remaining width from the cap's left edge, so the cap is
            // cropped, not squeezed.
            drawRect2.right = drawRect2.left + (completedWidth - lastRight);
            drawRect.set(fillRightRect);
            drawRect.left = lastRight;
            drawRect.right = completedWidth;
            canvas.drawBitmap(fillBitmap, drawRect2, drawRect, null);
        }
    }

    public void setFGColor(int color) {
        // TODO implement this
    }

    /**
     * Change the color set that is being used in the widget.
     * @param color
     */
    public void setColorSet(Context context, BAR_COLOR color) {
        Resources resources = context.getResources();
        switch (color) {
            case COLOR_ORANGE:
                fillBitmap = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_orange_fill);
                bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_orange_bg);
                break;
            case COLOR_BLUE:
                fillBitmap = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_blue_fill);
                bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_blue_bg);
                break;
            default:
                Log.d(TAG, "Couldn't set a color set! Did you create a new one without defining it in setColorSet()?");
                break;
        }

        // Initialize the boundaries
        fillLeftRect.bottom = fillBitmap.getHeight();
        // Each bitmap is split around its center. For a width of 20, the left cap covers x 0..9,
        // the right cap 11..20, and the middle 9..11 is the strip that gets stretched.
        fillLeftRect.right = fillBitmap.getWidth() / 2 - 1;
        fillRightRect.bottom = fillBitmap.getHeight();
        fillRightRect.left = fillBitmap.getWidth() / 2 + 1;
        fillRightRect.right = fillBitmap.getWidth();
        fillMiddleRect.bottom = fillBitmap.getHeight();
        fillMiddleRect.left = fillLeftRect.right;
        fillMiddleRect.right = fillRightRect.left;

        // The background is split the same way but from its own size, so the two bitmaps need not
        // share a width.
        bgLeftRect.bottom = bgBitmap.getHeight();
        bgLeftRect.right = bgBitmap.getWidth() / 2 - 1;
        bgRightRect.bottom = bgBitmap.getHeight();
        bgRightRect.left = bgBitmap.getWidth() / 2 + 1;
        bgRightRect.right = bgBitmap.getWidth();
        bgMiddleRect.bottom = bgBitmap.getHeight();
        bgMiddleRect.left = bgLeftRect.right;
        bgMiddleRect.right = bgRightRect.left;
    }

    /**
     * The early return skips the log and the redraw when the value is unchanged. The value is also
     * stored locally because getProgress returns that copy.
     */
    @Override
    public synchronized void setProgress(int progress) {
        // If we're already at the progress that we're setting, don't bother
        if (progress == getProgress()) {
            return;
        }
        if (progress == 0) {
            Log.d(TAG, "Break here!");
        }
        Log.d(TAG, "setProgress(" + Integer.toString(progress) + ")");

        super.setProgress(progress);
        this.progress = progress;
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }
}
