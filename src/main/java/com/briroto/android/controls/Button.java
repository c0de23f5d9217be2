/*
 * A button whose text shadow colour follows its enabled state. The constructor reads a shadow
 * colour list and the shadow geometry from the style and applies them; setEnabled reapplies the
 * colour for the new state. The setShadowLayer override records the geometry, so a later state
 * change keeps any radius or offset a caller set.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class Button extends android.widget.Button
{
    public Button(Context context)
    {
        this(context, null);
    }

    public Button(Context context, AttributeSet attributes)
    {
        this(context, attributes, R.attr.brirotoButtonStyle);
    }

    public Button(Context context, AttributeSet attributes, int defaultStyle)
    {
        super(context, attributes, defaultStyle);

        TypedArray appearance = context.obtainStyledAttributes(attributes,
                                                               R.styleable.BrirotoButton,
                                                               defaultStyle,
                                                               0);
        // The colour list is read from the endColor attribute; when it is absent the field stays
        // null and updateShadow leaves the shadow as the base class set it.
        shadowColor = appearance.getColorStateList(R.styleable.BrirotoButton_android_endColor);
        // When an attribute is missing, the field's own initial value is kept (radius 1, dx 0, dy
        // 1).
        shadowRadius = appearance.getFloat(R.styleable.BrirotoButton_android_shadowRadius,
                                           shadowRadius);
        shadowDx = appearance.getFloat(R.styleable.BrirotoButton_android_shadowDx, shadowDx);
        shadowDy = appearance.getFloat(R.styleable.BrirotoButton_android_shadowDy, shadowDy);
        appearance.recycle();

        updateShadow();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // If this runs from the base constructor, the fields are not yet initialised, so
        // shadowColor is null and nothing happens until the constructor's own updateShadow call.
        updateShadow();
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color)
    {
        // Stored for updateShadow; for example, after setShadowLayer(2, 1, 1, c) then
        // setEnabled(false), the radius stays 2 and only the colour changes.
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;

        super.setShadowLayer(radius, dx, dy, color);
    }

    private void updateShadow()
    {
        if (shadowColor != null)
        {
            // Enabled uses the state set {state_enabled}; disabled uses an empty set, which
            // matches the list's default entry; if nothing matches, 0 (fully transparent) is used.
            int[] state = (isEnabled() ? new int []{ android.R.attr.state_enabled } : new int[0]);
            int color = shadowColor.getColorForState(state, 0);

            setShadowLayer(shadowRadius, shadowDx, shadowDy, color);
        }
    }

    private ColorStateList shadowColor;
    private float shadowRadius = 1.0f, shadowDx = 0.0f, shadowDy = 1.0f;
}
