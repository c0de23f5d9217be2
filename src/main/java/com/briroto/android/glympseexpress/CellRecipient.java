/*
 * Shows an existing recipient using its drawable and name, marks it with an overlay chosen from
 * its type, and on click starts a SendTask for that recipient with the current activity.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public class CellRecipient extends Cell
{
    private Recipient _recipient;

    public CellRecipient(Recipient recipient)
    {
        _recipient = recipient;
    }

    @Override
    public Drawable getDrawable()
    {
        return _recipient.getDrawable();
    }

    /**
     * Type 2 gets the email overlay, type 3 gets the phone overlay, and any other type returns 0.
     */
    @Override
    public int getOverlayResId()
    {
        switch (_recipient.getType())
        {
            case 2:
                return R.drawable.email_overlay;
            case 3:
                return R.drawable.phone_overlay;
        }
        return 0;
    }

    public Recipient getRecipient()
    {
        return _recipient;
    }

    @Override
    public String getText()
    {
        return _recipient.getName();
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        new SendTask(activity, _recipient);
    }
}
