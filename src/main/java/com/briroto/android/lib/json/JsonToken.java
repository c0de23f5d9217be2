package com.briroto.android.lib.json;

/**
 * The token last read by a JsonTokener: its type and its [start, end) span in the buffer.
 * Types: 1 end of input, 2 '{', 3 '}', 4 '[', 5 ']', 6 string, 7 integer, 8 float, 9 true,
 * 10 false, 11 null, 12 ',', 13 ':', 14 comment, 15 malformed.
 */
public class JsonToken
{
    public char[] _buffer;
    public int    _start;
    public int    _end;
    public int    _type;
}
