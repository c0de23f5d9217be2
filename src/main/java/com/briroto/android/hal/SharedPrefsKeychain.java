/*
 * Stores string values by key in a private SharedPreferences file named by PREFS_NAME. Saves and
 * removes are written with commit(), which writes synchronously before returning, and load reads
 * the same file.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @exclude
 */
class SharedPrefsKeychain implements GKeychain
{
	public SharedPrefsKeychain(Context context)
	{
		_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// GKeychain
	@Override
	public boolean remove(String key, boolean sync)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.remove(key);
		editor.commit();
		return true;
	}

	@Override
	public boolean save(String key, String value, boolean sync)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString(key, value);
		editor.commit();
		return true;
	}

	@Override
	public String load(String key, boolean sync)
	{
		// A key that was never saved, or was removed, yields null.
		return _prefs.getString(key, null);
	}

	private SharedPreferences _prefs;

	public static final String PREFS_NAME = "com.briroto.android.v2.keychain";
}
