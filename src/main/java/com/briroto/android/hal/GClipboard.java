package com.briroto.android.hal;

/**
 * The platform clipboard.
 */
public interface GClipboard
{
    /**
     * Replaces whatever was on the clipboard with text.
     */
    void copy(String text);
}
