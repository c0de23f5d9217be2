package com.briroto.android.debug.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.briroto.android.debug.R;

/**
 * Button that used in TabActivity as tab
 */
public class TabBarButton extends RadioButton
{
    /**
     * Constructor for this class
     * @param context reference to context
     * @param text text to draw in control
     * @param width width of control
     */
    public TabBarButton(Context context, String text, int width)
    {
        // Both state drawables carry the label text, so the button itself is not given text.
        super(context);

        //  Construct drawables for checked & not checked
        Drawable checked = new TabBarButtonDrawable(context, text, true, width);
        Drawable normal = new TabBarButtonDrawable(context, text, false, width);

        //  Set custom drawables
        setStateDrawables(checked, normal);
    }

    /**
     * Constructor for this class
     * @param context reference to context
     */
    public TabBarButton(Context context)
    {
        super(context);
    }

    /**
     * Constructor for this class
     * @param context reference to context
     * @param attrs attribute set
     * @param defStyle application style
     */
    public TabBarButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor for this class
     * @param context reference to context
     * @param attrs attribute set
     */
    public TabBarButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Set state drawables for buttons
     * @param checked drawable that represent 'checked' state
     * @param normal drawable that represent all other states
     */
    private void setStateDrawables(Drawable checked, Drawable normal)
    {
        // StateListDrawable uses the first state set that matches, so the order of addState calls
        // decides what is shown.
        StateListDrawable stateDrawable = new StateListDrawable();

        //  Background
        Drawable background = getResources().getDrawable(R.drawable.gradient_back);

        //  Checked
        stateDrawable.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_window_focused}, normal);
        // With the window out of focus, both checked and unchecked draw as normal, ahead of any
        // pressed rule.
        stateDrawable.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_window_focused}, normal);
        // A pressed button shows as checked whether or not it is checked yet.
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, checked);
        stateDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, checked);
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, checked);
        // Focus alone does not highlight an unchecked tab.
        stateDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused}, normal);
        // Once focus and press are handled, the checked state alone picks the drawable.
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, checked);
        stateDrawable.addState(new int[]{-android.R.attr.state_checked}, normal);

        //  Background
        stateDrawable.addState(new int[]{}, background);

        //  Setup background
        setButtonDrawable(stateDrawable);
    }
}
