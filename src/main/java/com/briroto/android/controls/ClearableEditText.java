/*
 * A frame that stacks three views: an EditText filling the whole frame, a search icon pinned
 * top-left, and a clear button pinned top-right that empties the text. The inner EditText receives
 * the same attributes and default style as the frame. Its left and right padding equal the two
 * icons' widths, so typed text does not run under them. The text, listener, focus and key methods
 * forward to the inner field, so callers can treat this frame as the field itself.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ClearableEditText extends FrameLayout
{
    public ClearableEditText(Context context)
    {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attributes)
    {
        this(context, attributes, R.attr.brirotoClearableEditTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attributes, int defaultStyle)
    {
        // The two-argument super is used, so defaultStyle is applied to the styleable lookup and
        // the inner EditText, not to the frame. The frame's background and padding are then
        // cleared so that only the inner field's look shows.
        super(context, attributes);

        setBackgroundResource(0);
        setPadding(0, 0, 0, 0);

        // The attributes are obtained and recycled without reading any value.
        TypedArray appearance = context.obtainStyledAttributes(attributes,
                                                               R.styleable.BrirotoClearableEditText,
                                                               defaultStyle,
                                                               0);
        appearance.recycle();

        // Both drawables are loaded here because their intrinsic widths set the inner field's
        // padding below.
        Drawable clearDrawable = getResources().getDrawable(R.drawable.briroto_edit_clear);
        Drawable searchDrawable = getResources().getDrawable(R.drawable.briroto_edit_search);

        // search icon

        searchIcon = new ImageView(context);
        searchIcon.setImageDrawable(searchDrawable);

        // clear (x) button

        clearButton = new ImageButton(context);
        clearButton.setImageDrawable(clearDrawable);

        // edit text box

        editText = new EditText(context, attributes, defaultStyle);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // A fixed id lets the inner field be found with findViewById from the enclosing hierarchy.
        editText.setId(R.id.briroto_cet_edit);
        // Only the horizontal padding is replaced; for example, 24-pixel-wide icons give 24 pixels
        // of left and right padding, while the top and bottom padding come from the style.
        editText.setPadding(searchDrawable.getIntrinsicWidth(),
                            editText.getPaddingTop(),
                            clearDrawable.getIntrinsicWidth(),
                            editText.getPaddingBottom());

        //  -------------------------------------------
        //  |  |  ________________________________    |
        //  |  |  |                               |   |
        //  |  |  |                               |   |
        //  |  |  |_______________________________|   |
        //  |  |                                       |
        //  |_ |_______________________________________|

        FrameLayout.LayoutParams lpEditText = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                                                           LayoutParams.FILL_PARENT);
        // Added first because a FrameLayout draws its children in the order they were added, so
        // the icon and the button added next are drawn on top of the field.
        addView(editText, lpEditText);

        //  -------------------------------------------
        //  |Z|  |________________________________    |
        //  |  |  |                               |   |
        //  |  |  |                               |   |
        //  |  |  |_______________________________|   |
        //  |  |                                       |
        //  |_ |_______________________________________|

        FrameLayout.LayoutParams lpHintText = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                           LayoutParams.WRAP_CONTENT);
        lpHintText.gravity = Gravity.LEFT | Gravity.TOP;
        // The search icon sits at the top-left, over the left padding reserved for it.
        addView(searchIcon, lpHintText);

        //  -------------------------------------------
        //  |Z|  |________________________________|Y|   |
        //  |  |  |                               |   |
        //  |  |  |                               |   |
        //  |  |  |_______________________________|   |
        //  |  |                                       |
        //  |_ |_______________________________________|

        FrameLayout.LayoutParams lpButton = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                         LayoutParams.WRAP_CONTENT);
        lpButton.gravity = Gravity.RIGHT | Gravity.TOP;
        // The clear button sits at the top-right, over the right padding reserved for it.
        addView(clearButton, lpButton);

        clearButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // This goes through the controls EditText.setText override, so the cursor lands at
                // position 0 and any attached text watchers fire.
                editText.setText("");
            }
        });
    }

    //  Note that we don't have a common base interface to wrap both the
    //  briroto controls EditText class and the Android TextView class.

    public void setReadOnly(boolean readOnly, boolean clearable)
    {
        // readOnly and clearable are independent. A read-only field can still be cleared, because
        // the button calls setText on the disabled field. Turning clickable off along with enabled
        // stops the button from taking clicks.
        editText.setEnabled(!readOnly);
        clearButton.setEnabled(clearable);
        clearButton.setClickable(clearable);
    }

    public EditText getEditText()
    {
        return editText;
    }

    public Editable getText()
    {
        return editText.getText();
    }

    public void setText(CharSequence text)
    {
        editText.setText(text);
    }

    public void setText(CharSequence text, android.widget.TextView.BufferType type)
    {
        editText.setText(text, type);
    }

    public void addTextChangedListener(TextWatcher watcher)
    {
        editText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher)
    {
        editText.removeTextChangedListener(watcher);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener)
    {
        // The listener is attached to the inner field, so it reports that field's focus changes
        // and receives the inner EditText as its view, not this frame.
        editText.setOnFocusChangeListener(listener);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener)
    {
        // As with focus, key events are listened for on the inner field, and the listener receives
        // that field as its view.
        editText.setOnKeyListener(listener);
    }

    public void setOnEditorActionListener(EditText.OnEditorActionListener listener)
    {
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public String toString() {
        // Delegates to the inner field so that logging shows the field rather than the frame.
        return editText.toString();
    }

    private ImageView searchIcon;
    private ImageButton clearButton;
    private EditText editText;
}
