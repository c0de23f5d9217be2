/*
 * An EditText that moves the cursor to the end after every setText, and that keeps the keyboard's
 * action key available for multi-line fields that declare an IME action.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class EditText extends android.widget.EditText
{
    public EditText(Context context)
    {
        this(context, null);
    }

    public EditText(Context context, AttributeSet attributes)
    {
        this(context, attributes, R.attr.brirotoEditTextStyle);
    }

    public EditText(Context context, AttributeSet attributes, int defaultStyle)
    {
        super(context, attributes, defaultStyle);
        TypedArray appearance = context.obtainStyledAttributes(attributes, R.styleable.BrirotoEditText, defaultStyle, 0);
        appearance.recycle();
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        super.setText(text, type);

        // The cursor goes to the new length: for example, after setting "abc" it sits at 3, and
        // after an empty text at 0.
        setSelection(getText().length());
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        InputConnection connection = super.onCreateInputConnection(editorInfo);

        // The imeOptions are read after super has filled editorInfo, so that later change is kept.
        // The NO_ENTER_ACTION flag is cleared only when an action is set and the field is
        // multi-line.
        int old = editorInfo.imeOptions;
        if (((old & EditorInfo.IME_MASK_ACTION) != 0) &&
            ((editorInfo.inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0))
        {
            //  Turn off IME_FLAG_NO_ENTER_ACTION if set.
            editorInfo.imeOptions = (old & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }

        return connection;
    }
}
