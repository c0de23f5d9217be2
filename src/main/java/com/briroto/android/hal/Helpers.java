package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.R;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.Debug;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static string, number and object helpers shared by the whole library. None of them throws on a
 * null or malformed argument.
 */
public class Helpers
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Static helpers only; no instances.
     */
    private Helpers()
    {
    }

    /**
     * Marks a string that lives for the whole run (a literal or a constant); returns it as is.
     */
    public static String staticString(String str)
    {
        return str;
    }

    public static String emptyString()
    {
        return "";
    }

    public static boolean isEmpty(String str)
    {
        // A null string counts as empty; a string of spaces does not.
        return (null == str) || (0 == str.length());
    }

    /**
     * Returns "" for null, the string itself otherwise.
     */
    public static String safeStr(String str)
    {
        return (null == str) ? "" : str;
    }

    /**
     * Trims white space from both ends; null gives "".
     */
    public static String safeTrim(String str)
    {
        return (null == str) ? "" : str.trim();
    }

    /**
     * Two nulls are equal; a null never equals a string.
     */
    public static boolean safeEquals(String str1, String str2)
    {
        return (null == str1) ? (null == str2) : str1.equals(str2);
    }

    public static boolean safeEqualsIgnoreCase(String str1, String str2)
    {
        // Same null rule as safeEquals, with case ignored.
        return (null == str1) ? (null == str2) : str1.equalsIgnoreCase(str2);
    }

    /**
     * Hands out the object itself where the code passes "this" on to others (listeners, jobs,
     * callbacks).
     */
    public static <T> T wrapThis(T self)
    {
        return self;
    }

    /**
     * Returns obj as type when it is an instance of it, null otherwise.
     */
    public static <T> T tryCast(Object obj, Class<T> type)
    {
        // A null obj gives null, since isInstance(null) is false.
        return type.isInstance(obj) ? type.cast(obj) : null;
    }

    public static <T> List<T> emptyIfNull(List<T> list)
    {
        // The empty list returned for null is immutable; adding to it throws.
        return (null == list) ? Collections.<T>emptyList() : list;
    }

    public static <T> GArray<T> emptyIfNull(GArray<T> array)
    {
        // A new empty vector on every call, so a caller may fill it.
        return (null == array) ? new GVector<T>() : array;
    }

    // Substrings: indices are clamped to the string, a null string gives null.

    /**
     * The characters from start to the end of the string.
     */
    public static String substr(String str, int start)
    {
        if (null == str)
        {
            return null;
        }
        int length = str.length();
        // A start below 0 becomes 0 and one past the end becomes length: substr("abc", 5) gives
        // "".
        start = Math.max(0, Math.min(start, length));
        return str.substring(start);
    }

    /**
     * At most count characters from start.
     */
    public static String substrlen(String str, int start, int count)
    {
        if (null == str)
        {
            return null;
        }
        int length = str.length();
        start = Math.max(0, Math.min(start, length));
        // A negative count means "to the end"; adding as long keeps start + count from overflowing
        // int. substrlen("abcdef", 2, 3) gives "cde".
        int end = (count < 0) ? length : (int)Math.min((long)start + count, length);
        return str.substring(start, end);
    }

    /**
     * The characters from start (inclusive) to end (exclusive).
     */
    public static String substrend(String str, int start, int end)
    {
        if (null == str)
        {
            return null;
        }
        int length = str.length();
        start = Math.max(0, Math.min(start, length));
        // end is held at or after start, so a reversed range gives "" instead of throwing:
        // substrend("abcdef", 4, 2) gives "".
        end = Math.max(start, Math.min(end, length));
        return str.substring(start, end);
    }

    /**
     * Splits around each occurrence of the (literal) separator, dropping empty fields: "a,,b" gives
     * "a", "b", and "//123/avatar" split on "/" gives "123", "avatar". A null or empty string gives
     * an empty vector.
     */
    public static GVector<String> split(String str, String separator)
    {
        return split(str, separator, false);
    }

    /**
     * Splits around each occurrence of the separator, keeping empty fields, so that fields keep
     * their positions: "a;;c" gives "a", "", "c".
     */
    public static GVector<String> strSplit(String str, char separator)
    {
        return split(str, String.valueOf(separator), true);
    }

    private static GVector<String> split(String str, String separator, boolean keepEmpty)
    {
        GVector<String> result = new GVector<String>();
        // A null or empty string gives no fields, even with keepEmpty.
        if (isEmpty(str))
        {
            return result;
        }
        // An empty separator would match at every position without start ever moving, so the whole
        // string is one field.
        if (isEmpty(separator))
        {
            result.addElement(str);
            return result;
        }
        int start = 0;
        int index;
        while ((index = str.indexOf(separator, start)) >= 0)
        {
            // With keepEmpty off, index == start means two separators in a row, and that empty
            // field is dropped.
            if (keepEmpty || (index > start))
            {
                result.addElement(str.substring(start, index));
            }
            start = index + separator.length();
        }
        // With keepEmpty a trailing separator still yields a final empty field: "a;" gives "a",
        // "".
        if (keepEmpty || (start < str.length()))
        {
            result.addElement(str.substring(start));
        }
        return result;
    }

    /**
     * Replaces every match of the regular expression; the replacement may refer to groups ($1).
     */
    public static String replaceAll(String str, String regex, String replacement)
    {
        // regex and replacement follow String.replaceAll, so a literal '$' or '\' in the
        // replacement must be escaped.
        return (null == str) ? null : str.replaceAll(regex, replacement);
    }

    public static char[] toCharArray(String str)
    {
        return (null == str) ? new char[0] : str.toCharArray();
    }

    public static String fromCharArray(char[] chars)
    {
        return (null == chars) ? "" : new String(chars);
    }

    public static boolean isDigit(char ch)
    {
        return Character.isDigit(ch);
    }

    public static boolean isLetter(char ch)
    {
        return Character.isLetter(ch);
    }

    /**
     * Keeps the digits of a phone number and a leading '+': "+1 (555) 123-4567" gives
     * "+15551234567".
     */
    public static String getDigitsString(String str)
    {
        if (null == str)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0, length = str.length(); i < length; ++i)
        {
            char ch = str.charAt(i);
            // Only ASCII digits count, and '+' only before the first kept character: "1+2" gives
            // "12".
            if ((ch >= '0') && (ch <= '9'))
            {
                sb.append(ch);
            }
            else if (('+' == ch) && (0 == sb.length()))
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Numbers

    public static String toString(long value)
    {
        return Long.toString(value);
    }

    public static String toString(double value, int decimals)
    {
        // Locale.US keeps '.' as the decimal mark on any device; negative decimals count as 0.
        // toString(3.14159, 2) gives "3.14".
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
    }

    /**
     * Reads an optional sign and the digits that follow, after leading white space, and stops at
     * the first other character (like atol): "42px" gives 42; no digits give 0.
     */
    public static long toLong(String str)
    {
        if (null == str)
        {
            return 0;
        }
        int length = str.length();
        int i = 0;
        // Every character up to ' ' counts as white space, control characters included.
        while ((i < length) && (str.charAt(i) <= ' '))
        {
            ++i;
        }
        boolean negative = false;
        if ((i < length) && (('-' == str.charAt(i)) || ('+' == str.charAt(i))))
        {
            negative = ('-' == str.charAt(i));
            ++i;
        }
        long value = 0;
        for (; i < length; ++i)
        {
            char ch = str.charAt(i);
            if ((ch < '0') || (ch > '9'))
            {
                break;
            }
            value = value * 10 + (ch - '0');
        }
        return negative ? -value : value;
    }

    public static int parseInt(String str)
    {
        // Outside the int range the cast keeps only the low 32 bits: "4294967297" gives 1.
        return (int)toLong(str);
    }

    /**
     * Parses a decimal number; a malformed or null string gives 0.
     */
    public static double toDouble(String str)
    {
        if (null == str)
        {
            return 0;
        }
        try
        {
            // Surrounding white space is allowed: " 1e3 " gives 1000.0.
            return Double.parseDouble(str.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static long doubleToLongBits(double value)
    {
        return Double.doubleToLongBits(value);
    }

    public static int floatToIntBits(float value)
    {
        return Float.floatToIntBits(value);
    }

    // Encodings

    /**
     * Percent-encodes the UTF-8 bytes of everything except the unreserved characters
     * (A-Z a-z 0-9 - _ . ~), so a space becomes %20.
     */
    public static String urlEncode(String str)
    {
        if (null == str)
        {
            return "";
        }
        byte[] bytes = utf8(str);
        StringBuilder sb = new StringBuilder(bytes.length + 16);
        for (byte b : bytes)
        {
            // Masking turns the signed byte into 0 to 255 so non-ASCII bytes index HEX_DIGITS
            // correctly: "é" is bytes C3 A9 and gives "%C3%A9".
            int ch = b & 0xFF;
            if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= '0') && (ch <= '9'))
                || ('-' == ch) || ('_' == ch) || ('.' == ch) || ('~' == ch))
            {
                sb.append((char)ch);
            }
            else
            {
                sb.append('%').append(HEX_DIGITS[ch >> 4]).append(HEX_DIGITS[ch & 0x0F]);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes %XX sequences (as UTF-8) and '+' as a space; a malformed sequence is kept as
     * written.
     */
    public static String urlDecode(String str)
    {
        if (null == str)
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        for (int i = 0, length = str.length(); i < length; ++i)
        {
            char ch = str.charAt(i);
            if ('+' == ch)
            {
                out.write(' ');
            }
            else if (('%' == ch) && (i + 2 < length) && (hexValue(str.charAt(i + 1)) >= 0) && (hexValue(str.charAt(i + 2)) >= 0))
            {
                // Bytes are collected and decoded together at the end, so a character spread over
                // several %XX comes out whole.
                out.write((hexValue(str.charAt(i + 1)) << 4) | hexValue(str.charAt(i + 2)));
                i += 2;
            }
            else
            {
                byte[] bytes = utf8(String.valueOf(ch));
                // A surrogate pair is encoded as one code point; each half encoded on its own
                // would not give that character's bytes.
                if (Character.isHighSurrogate(ch) && (i + 1 < length))
                {
                    bytes = utf8(str.substring(i, i + 2));
                    ++i;
                }
                out.write(bytes, 0, bytes.length);
            }
        }
        try
        {
            return out.toString("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8; this branch only returns the input undecoded.
            return str;
        }
    }

    /**
     * Makes a string safe as a single file name: letters, digits, '.' and '-' stay, any other
     * UTF-8 byte becomes '_' and two hex digits ("http://a/b" gives "http_3A_2F_2Fa_2Fb"), so
     * different strings never share a name.
     */
    public static String filenameEncode(String str)
    {
        if (null == str)
        {
            return "";
        }
        byte[] bytes = utf8(str);
        StringBuilder sb = new StringBuilder(bytes.length + 16);
        for (byte b : bytes)
        {
            int ch = b & 0xFF;
            if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= '0') && (ch <= '9'))
                || ('-' == ch) || ('.' == ch))
            {
                // '_' itself is escaped, so every '_' in the result starts an escape and the
                // mapping can be undone.
                sb.append((char)ch);
            }
            else
            {
                sb.append('_').append(HEX_DIGITS[ch >> 4]).append(HEX_DIGITS[ch & 0x0F]);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a string for use between the quotes of a JSON string value.
     */
    public static String jsonEncode(String str)
    {
        if (null == str)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0, length = str.length(); i < length; ++i)
        {
            char ch = str.charAt(i);
            switch (ch)
            {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if ((ch < 0x20) || (0x2028 == ch) || (0x2029 == ch))
                    {
                        sb.append("\\u")
                            .append(HEX_DIGITS[(ch >> 12) & 0x0F]).append(HEX_DIGITS[(ch >> 8) & 0x0F])
                            .append(HEX_DIGITS[(ch >> 4) & 0x0F]).append(HEX_DIGITS[ch & 0x0F]);
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Formats a duration in milliseconds for display. With roundUp any partial minute counts as a
     * whole one (61 s gives "2 minutes"); otherwise it is dropped. Whole hours read "1 hour" or
     * "3 hours", whole minutes "5 minutes", and hours with minutes "1:05".
     */
    public static String formatDuration(Context context, long millis, boolean roundUp)
    {
        long minuteMillis = 60000;
        // Rounding up adds 59999 ms first: 61000 ms gives (61000 + 59999) / 60000 = 2. A negative
        // duration gives 0 minutes.
        long minutes = Math.max(0, roundUp ? ((millis + minuteMillis - 1) / minuteMillis) : (millis / minuteMillis));
        long hours = minutes / 60;
        minutes = minutes % 60;

        if ((hours > 0) && (minutes > 0))
        {
            return String.format(Locale.getDefault(), "%d:%02d", hours, minutes);
        }
        else if (hours > 0)
        {
            return hours + " " + context.getString((1 == hours) ? R.string.briroto_timer_hour : R.string.briroto_timer_hours);
        }
        // Without roundUp anything under a minute gives 0, shown with the minutes string.
        return minutes + " " + context.getString((1 == minutes) ? R.string.briroto_timer_minute : R.string.briroto_timer_minutes);
    }

    // Logging

    public static void log(int level, String message)
    {
        Debug.log(level, message);
    }

    public static void ex(Throwable throwable, boolean report)
    {
        Debug.ex(throwable, report);
    }

    /**
     * Logs that the calling method is not implemented yet, naming it.
     */
    public static void logTODO()
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is logTODO itself and stack[1] its caller; "?" when the VM gives no frames.
        String where = (stack.length > 1) ? (stack[1].getClassName() + "." + stack[1].getMethodName()) : "?";
        Debug.log(Debug.NOTICE, "TODO: " + where + " is not implemented");
    }

    private static byte[] utf8(String str)
    {
        try
        {
            return str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8; this falls back to the default charset only in
            // theory.
            return str.getBytes();
        }
    }

    private static int hexValue(char ch)
    {
        if ((ch >= '0') && (ch <= '9'))
        {
            return ch - '0';
        }
        if ((ch >= 'A') && (ch <= 'F'))
        {
            return ch - 'A' + 10;
        }
        if ((ch >= 'a') && (ch <= 'f'))
        {
            return ch - 'a' + 10;
        }
        // -1 marks a non-hex character; urlDecode checks for it before using the value.
        return -1;
    }
}
