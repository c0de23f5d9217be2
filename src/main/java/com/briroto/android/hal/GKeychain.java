package com.briroto.android.hal;

/**
 * Persistent secure storage of string values by key. sync writes or reads through at once.
 */
public interface GKeychain
{
    /**
     * With sync false, the call may work on cached or pending data.
     */
    String load(String key, boolean sync);
    boolean save(String key, String value, boolean sync);
    boolean remove(String key, boolean sync);
}
