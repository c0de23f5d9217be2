package com.briroto.android.hal.utils;

/**
 * Base64 text of binary buffers, without line breaks.
 */
public class Base64
{
    /**
     * Encodes the first length bytes of data.
     *
     * @param flags android.util.Base64 flags (0 for the standard alphabet with padding); the output
     *              is never wrapped into lines.
     */
    public static String encode(byte[] data, int length, int flags)
    {
        // NO_WRAP is always OR'd in, so callers cannot ask for line breaks. For example, 5 bytes
        // with flags 0 give 8 characters.
        return android.util.Base64.encodeToString(data, 0, length, flags | android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks and other white space in the text are skipped.
     *
     * @throws IllegalArgumentException if the text is not valid base64.
     */
    public static byte[] decode(String data)
    {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
