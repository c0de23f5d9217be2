package com.briroto.android.util;

import android.widget.TextView;

/**
 * View helpers that tolerate a missing view (findViewById returning null).
 */
public class ViewHelpers
{
    /**
     * Static helpers only; never instantiated.
     */
    private ViewHelpers()
    {
    }

    public static void setText(TextView view, String text)
    {
        if (null != view)
        {
            view.setText(text);
        }
    }

    /**
     * The visibility is passed through unchanged: View.VISIBLE, INVISIBLE or GONE.
     */
    public static void setVisibility(TextView view, int visibility)
    {
        if (null != view)
        {
            view.setVisibility(visibility);
        }
    }
}
