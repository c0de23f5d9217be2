/*
 * Base class for grid cells: subclasses supply an image, a label, an optional overlay resource and
 * a click action. getView fills the shared cell layout with these values, inflating it only when
 * no view is passed in for reuse.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.briroto.android.util.ViewHelpers;

public abstract class Cell
{
    abstract public Drawable getDrawable();
    abstract public String getText();
    abstract public void onClick(FragmentActivity activity);
    
    /**
     * Subclasses override this to return the overlay's drawable resource id; the default 0 means
     * no overlay.
     */
    public int getOverlayResId()
    {
        return 0;
    }

    public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup parent)
    {
        // Initialize view, if needed
        View view = convertView;
        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.cell, parent, false);
        }
        
        // Update from cell information
        ((ImageView)view.findViewById(R.id.image)).setImageDrawable(getDrawable());
        // Views are reused, so every field is set again on each call.
        ViewHelpers.setText((TextView)view.findViewById(R.id.text), getText());
        
        // Get overlay ID and make it visible if we have a valid ID, otherwise hide and clear it
        ImageView imageOverlay = (ImageView)view.findViewById(R.id.image_overlay);
        int resId = getOverlayResId();
        // A zero or negative id hides the overlay and also clears its image, so a reused view does
        // not show an earlier cell's overlay.
        if (resId > 0)
        {
            imageOverlay.setImageResource(resId);
            Util.setVisibility(imageOverlay, View.VISIBLE);
        }
        else
        {
            Util.setVisibility(imageOverlay, View.GONE);
            imageOverlay.setImageDrawable(null);
        }
        
        return view;
    }
}
