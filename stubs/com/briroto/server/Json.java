// Part of the stand-in for the product server, which can't be had here: a small working server
// written for this project that serves the requests the app's jobs send. This file is its JSON
// reader and writer (the JDK has none); not the vendor's code.
package com.briroto.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON values as plain Java objects: an object is a LinkedHashMap (key order kept), an array a
 * List, a string a String, a number a Long (whole numbers that fit) or a Double, true/false a
 * Boolean and null is null. parse() throws IllegalArgumentException on malformed text.
 */
final class Json
{
    private final String text;
    private int pos;

    private Json(String text)
    {
        this.text = text;
    }

    static Object parse(String text)
    {
        Json reader = new Json(text);
        Object value = reader.value();
        reader.skipSpace();
        if (reader.pos != text.length())
        {
            throw reader.error("trailing characters");
        }
        return value;
    }

    static String write(Object value)
    {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private Object value()
    {
        skipSpace();
        if (pos >= text.length())
        {
            throw error("unexpected end");
        }
        switch (text.charAt(pos))
        {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return string();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                return number();
        }
    }

    private Map<String, Object> object()
    {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        skipSpace();
        if (peek() == '}')
        {
            pos++;
            return map;
        }
        while (true)
        {
            skipSpace();
            if (peek() != '"')
            {
                throw error("expected a key");
            }
            String key = string();
            skipSpace();
            expect(':');
            map.put(key, value());
            skipSpace();
            if (peek() == ',')
            {
                pos++;
                continue;
            }
            expect('}');
            return map;
        }
    }

    private List<Object> array()
    {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek() == ']')
        {
            pos++;
            return list;
        }
        while (true)
        {
            list.add(value());
            skipSpace();
            if (peek() == ',')
            {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String string()
    {
        StringBuilder out = new StringBuilder();
        pos++;
        while (true)
        {
            if (pos >= text.length())
            {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"')
            {
                return out.toString();
            }
            if (c < 0x20)
            {
                throw error("control character in string");
            }
            if (c != '\\')
            {
                out.append(c);
                continue;
            }
            char e = pos < text.length() ? text.charAt(pos++) : 0;
            int simple = "\"\\/bfnrt".indexOf(e);
            if (simple >= 0)
            {
                out.append("\"\\/\b\f\n\r\t".charAt(simple));
            }
            else if (e == 'u' && pos + 4 <= text.length())
            {
                // A bad hex digit throws NumberFormatException, an IllegalArgumentException
                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
            }
            else
            {
                throw error("bad escape");
            }
        }
    }

    private Object number()
    {
        int start = pos;
        boolean whole = true;
        if (peek() == '-')
        {
            pos++;
        }
        int digits = skipDigits();
        if (peek() == '.')
        {
            pos++;
            whole = false;
            digits = Math.min(digits, skipDigits());
        }
        if (peek() == 'e' || peek() == 'E')
        {
            pos++;
            whole = false;
            if (peek() == '+' || peek() == '-')
            {
                pos++;
            }
            digits = Math.min(digits, skipDigits());
        }
        if (digits == 0)
        {
            throw error("unexpected character");
        }
        String number = text.substring(start, pos);
        if (whole)
        {
            try
            {
                return Long.parseLong(number);
            }
            catch (NumberFormatException tooBig)
            {
                // falls through to a double
            }
        }
        return Double.parseDouble(number);
    }

    private int skipDigits()
    {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
        {
            pos++;
        }
        return pos - start;
    }

    private Object literal(String word, Object value)
    {
        if (!text.startsWith(word, pos))
        {
            throw error("unexpected character");
        }
        pos += word.length();
        return value;
    }

    private void expect(char c)
    {
        if (peek() != c)
        {
            throw error("expected '" + c + "'");
        }
        pos++;
    }

    private char peek()
    {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipSpace()
    {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0)
        {
            pos++;
        }
    }

    private IllegalArgumentException error(String what)
    {
        return new IllegalArgumentException("JSON: " + what + " at " + pos);
    }

    private static void write(StringBuilder out, Object value)
    {
        if (value instanceof Map)
        {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                out.append(comma);
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                comma = ",";
            }
            out.append('}');
        }
        else if (value instanceof List)
        {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value)
            {
                out.append(comma);
                write(out, item);
                comma = ",";
            }
            out.append(']');
        }
        else if (value instanceof Double || value instanceof Float)
        {
            double d = ((Number) value).doubleValue();
            out.append(Double.isFinite(d) ? Double.toString(d) : "null");
        }
        else if (value == null || value instanceof Number || value instanceof Boolean)
        {
            out.append(value);
        }
        else
        {
            quote(out, value.toString());
        }
    }

    private static void quote(StringBuilder out, String s)
    {
        out.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int special = "\"\\\n\r\t".indexOf(c);
            if (special >= 0)
            {
                out.append('\\').append("\"\\nrt".charAt(special));
            }
            else if (c < 0x20)
            {
                out.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                out.append(c);
            }
        }
        out.append('"');
    }
}
