package com.briroto.android.debug.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.briroto.android.debug.Helpers;

/**
 * Letterbox that used as table header
 */
public class HeaderView extends View
{
    /**
     * Constructor for this class
     * @param context reference to context
     */
    public HeaderView(Context context)
    {
        super(context);

        //  Initialize paint
        initPaint();
    }

    /**
     * Constructor for this class
     * @param context reference to context
     * @param attrs attribute set
     */
    public HeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //  Initialize paint
        initPaint();
    }

    /**
     * Constructor for this class
     * @param context reference to context
     * @param attrs attribute set
     * @param defStyle style
     */
    public HeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        //  Initialize paint
        initPaint();
    }


    /**
     * Every constructor calls this, so all instances draw centred, bold, white text.
     */
    private void initPaint()
    {
        //  Set up paint properties
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A null or empty text draws nothing.
        int textLength = text != null ? text.length() : 0;
        if (textLength > 0)
        {
            //  Get allowed text area bounds
            int maxWidth = getWidth() - 2 * PADDING;

            //  Measure text bounds
            paint.getTextBounds(text, 0, textLength, textBounds);

            //  Check if text is out of bounds (should be truncated?)
            boolean needTruncate = textBounds.width() > maxWidth;

            //  Truncate text
            String displayedText = needTruncate ?
                    TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString()
                    : text;

            //  Draw text
            canvas.drawText(    displayedText,
                                getWidth() / 2,
                                (getHeight() + textBounds.height()) / 2 - BASELINE_OFFSET,
                                paint);
        }
    }

    /**
     *  Set the text to display
     */
    public void setText(String text)
    {
        this.text = text;
        invalidate();
    }

    /** Text */
    private String text;

    /** Text paint */
    private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /** Text metrics */
    private static Rect textBounds = new Rect();

    /** Padding */
    private static final int PADDING = Helpers.getDip(8);

    /** Baseline offset */
    private static final int BASELINE_OFFSET = Helpers.getDip(2);

    /** Text size */
    private static final int TEXT_SIZE = Helpers.getDip(22);
}
