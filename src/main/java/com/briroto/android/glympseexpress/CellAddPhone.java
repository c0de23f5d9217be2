/*
 * A fixed cell with the phone icon and label; clicking it launches the phone picker through Util
 * with request code 103, identical to the code CellAddEmail sends for email.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public class CellAddPhone extends Cell
{
    @Override
    public Drawable getDrawable()
    {
        return App.instance().getResources().getDrawable(R.drawable.phone);
    }

    @Override
    public String getText()
    {
        return App.instance().getString(R.string.phone_contact);
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        Util.startActivityForResult(activity, Util.getPhonePickerIntent(), 103);
    }
}
