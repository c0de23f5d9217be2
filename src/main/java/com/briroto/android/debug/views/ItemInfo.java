package com.briroto.android.debug.views;

/**
 * One row of a list tab: a title and the formatted text of the object it stands for.
 */
public class ItemInfo
{
    /**
     * _title fills text1 and _data fills text2 of the row view.
     */
    public String _title;
    public String _data;
}
