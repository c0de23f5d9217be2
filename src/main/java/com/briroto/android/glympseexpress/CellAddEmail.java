/*
 * A fixed cell with the email icon and label; clicking it launches the email picker through Util
 * with request code 103, the same code CellAddPhone uses for its phone picker.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public class CellAddEmail extends Cell
{
    @Override
    public Drawable getDrawable()
    {
        return App.instance().getResources().getDrawable(R.drawable.email);
    }

    @Override
    public String getText()
    {
        return App.instance().getString(R.string.email_contact);
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        Util.startActivityForResult(activity, Util.getEmailPickerIntent(), 103);
    }
}
