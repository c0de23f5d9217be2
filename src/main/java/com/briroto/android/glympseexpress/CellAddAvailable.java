/*
 * Represents a recipient who is available but not yet added: the cell shows that recipient's
 * drawable and name, and a click hands the recipient to the app's recipients manager.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public class CellAddAvailable extends Cell
{
    private Recipient _recipient;

    public CellAddAvailable(Recipient recipient)
    {
        _recipient = recipient;
    }

    @Override
    public Drawable getDrawable()
    {
        return _recipient.getDrawable();
    }

    @Override
    public String getText()
    {
        return _recipient.getName();
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        App.instance().getRecipientsManager().addRecipient(_recipient);
    }
}
