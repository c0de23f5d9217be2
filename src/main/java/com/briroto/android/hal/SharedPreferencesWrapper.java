/*
 * Stores long and string values in a private SharedPreferences file with a fixed name. Each write
 * or remove opens its own editor and commits it before returning.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesWrapper implements GSharedPreferences
{
    public static final String PREFS_NAME = "com.briroto.android.v2.preferences";
    private SharedPreferences prefs;

    public SharedPreferencesWrapper(Context context)
    {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putLong(String name, long value)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        // commit writes synchronously, so the value is on disk when the method returns, at the
        // cost of blocking the caller.
        editor.commit();
    }

    public void putString(String name, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public void remove(String name)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.commit();
    }

    public long getLong(String name, long dflt)
    {
        // If no value exists for name, dflt is returned. If a value of another type is stored
        // under name, getLong throws ClassCastException.
        long value = prefs.getLong(name, dflt);
        return value;
    }

    public String getString(String name, String dflt)
    {
        String value = prefs.getString(name, dflt);
        return value;
    }
}
