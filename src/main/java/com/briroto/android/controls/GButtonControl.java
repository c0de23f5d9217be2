package com.briroto.android.controls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class GButtonControl extends LinearLayout
{
    /**
     * Button state options 
     */
    public static enum BUTTON_STATE
    {
         NORMAL,
         ACTIVE
    }
	
	private static final String TAG = "GButtonControl";
	protected ImageButton innerButton = null;
	
	
	//CONSTRUCTORS
	public GButtonControl(Context context) 
	{
		super(context);
		inflateLayout(this, context);
	}

	public GButtonControl(Context context, AttributeSet attrs) 
	{
        super(context,attrs);
        
		inflateLayout(this, context);
	}
	
	public GButtonControl(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context,attrs, defStyle);
        
		inflateLayout(this, context);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		// The click listener goes to the inner button, because it covers this layout and receives
		// the touches.
		innerButton.setOnClickListener(l);
	}
    
	
	/**
	 * Inflates the button layout into the parent and looks up the inner button.
	 * @param parent - parent object
	 * @param context - current context
	 */
    protected void inflateLayout(ViewGroup parent, Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context
                                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.briroto_button, parent, true);

        // Depends on the briroto_button layout having inner_briroto_button; otherwise innerButton
        // is null and later calls will fail.
        innerButton = ((ImageButton) findViewById(R.id.inner_briroto_button));
    }

    /**
     * Switches button to specific state
     * @param state of the state to change button to
     */
    public void setButtonState(BUTTON_STATE state)
    {
        switch (state)
        {
            case NORMAL:
                innerButton.setBackgroundResource(R.drawable.briroto_button_normal);
                break;
            case ACTIVE:
                innerButton.setBackgroundResource(R.drawable.briroto_button_broadcasting_anim);

                // The broadcasting background must be an animation drawable, or this cast throws;
                // it has to be started by hand to play.
                AnimationDrawable anim = (AnimationDrawable) innerButton.getBackground();
                anim.start();
                break;
        }
    }
}
