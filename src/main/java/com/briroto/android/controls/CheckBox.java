package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Only applies the Briroto check box default style; the styled attributes are obtained and
 * released without reading any value.
 */
public class CheckBox extends android.widget.CheckBox
{
    public CheckBox(Context context)
    {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attributes)
    {
        this(context, attributes, R.attr.brirotoCheckBoxStyle);
    }

    public CheckBox(Context context, AttributeSet attributes, int defaultStyle)
    {
        super(context, attributes, defaultStyle);

        TypedArray appearance = context.obtainStyledAttributes(attributes,
                                                               R.styleable.BrirotoCheckBox,
                                                               defaultStyle,
                                                               0);
        appearance.recycle();
    }
}
