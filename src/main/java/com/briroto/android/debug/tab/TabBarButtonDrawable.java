package com.briroto.android.debug.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.briroto.android.debug.Helpers;

/**
 * Draws one tab state: a faint rounded box for the selected tab and the label text near the
 * bottom.
 */
public class TabBarButtonDrawable extends Drawable
{
    /**
     * Constructor for this class
     * @param context reference to context
     * @param text text to draw in button
     * @param checked whether the button is drawn as checked
     * @param width button width
     */
    public TabBarButtonDrawable(Context context, String text, boolean checked, int width)
    {
        //  Hold params
        label = text;
        selected = checked;
        this.width = width;
        // Fixed 50 dip height regardless of the bounds given to the drawable.
        height = Helpers.getDip(50);

        //  Configure paint
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TEXT_SIZE);
        if (checked)
        {
            paint.setColor(Color.WHITE);
        }
        else
        {
            paint.setColor(Color.LTGRAY);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        //  Draw box
        if (selected)
        {
            // Alpha on a white paint gives a faint translucent box behind the selected label.
            paint.setAlpha(30);
            RectF box = new RectF(INSET, TOP_INSET, width - INSET, height);
            canvas.drawRoundRect(box, CORNER_RADIUS, CORNER_RADIUS, paint);

            //  Restore paint for the text
            paint.setAlpha(100);
            // setColor resets alpha to full, so the text ends up opaque white.
            paint.setColor(Color.WHITE);
        }

        //  Draw text
        canvas.drawText(label, width / 2, height - TEXT_SIZE, paint);
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    //  Text paint
    private String label;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //  Params
    private boolean selected;
    private int width, height;

    //  Box offset
    private static final int INSET = Helpers.getDip(1);
    private static final int TOP_INSET = Helpers.getDip(3);

    //  Corner radius
    private static final int CORNER_RADIUS = Helpers.getDip(5);

    //  Text size
    private static final int TEXT_SIZE = Helpers.getDip(12);
}
