package com.briroto.android.hal;

/**
 * Maps the library's resource indexes to the app's string and drawable resource ids.
 */
public interface GResourceGateway
{
    /**
     * The result is an app resource id, usable with Context.getString.
     */
    int getString(int index);
    int getDrawable(int index);
}
