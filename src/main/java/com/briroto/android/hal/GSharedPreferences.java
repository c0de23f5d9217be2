package com.briroto.android.hal;

/**
 * The app's persistent key-value preferences.
 */
public interface GSharedPreferences
{
    /**
     * dflt is returned when name has no stored value.
     */
    long getLong(String name, long dflt);
    void putLong(String name, long value);
}
