/*
 * A fixed cell with a plus icon and the add label; clicking it shows a new DialogAdd on the
 * activity's support fragment manager, tagged with the dialog's class name.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public class CellPlus extends Cell
{
    @Override
    public Drawable getDrawable()
    {
        return App.instance().getResources().getDrawable(R.drawable.plus);
    }

    @Override
    public String getText()
    {
        return App.instance().getString(R.string.add);
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        DialogAdd.newInstance().show(activity.getSupportFragmentManager(), DialogAdd.class.toString());
    }
}
