package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;

import com.briroto.android.lib.LibFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
    @Test
    public void splitDropsEmptyFieldsWhileStrSplitKeepsPositions()
    {
        // A person's avatar URI: its first segment is the person id (Person.personIdFromUri)
        assertEquals("123", LibFactory.createUri("person://123/avatar").getSegments().at(0));
        // Empty fields are dropped, the trailing one too, leaving "flags" and "user".
        assertEquals(2, Helpers.split("flags,,user,", ",").size());

        // A share-via signature "action;type;scheme;component" with empty fields (ShareViaManager)
        GVector<String> fields = Helpers.strSplit("android.intent.action.SEND;;sms;a/.B", ';');
        // Empty fields keep their places, so the scheme stays at index 2.
        assertEquals(4, fields.size());
        assertEquals("sms", fields.at(2));
    }

    @Test
    public void stringAndNumberRulesThatCallersRestOn()
    {
        String text = "a b&c=d/\u00e9~";
        // A space becomes %20, not +, and the accented letter becomes its two UTF-8 bytes. "~" is
        // left as it is.
        assertEquals("a%20b%26c%3Dd%2F%C3%A9~", Helpers.urlEncode(text));
        assertEquals(text, Helpers.urlDecode(Helpers.urlEncode(text)));
        // On decoding, "+" is read as a space.
        assertEquals("a b", Helpers.urlDecode("a+b"));

        // Substrings clamp to the string
        assertEquals("", Helpers.substr("abc", 5));
        assertEquals("ab", Helpers.substrlen("abc", 0, 2));
        // A length past the end clamps to the end of the string.
        assertEquals("abc", Helpers.substrlen("abc", 0, 64));
        // The end index is exclusive: characters 1 up to 2 give "b".
        assertEquals("b", Helpers.substrend("abc", 1, 2));

        // Numbers read like atol and strtod
        assertEquals(-42L, Helpers.toLong(" -42px"));
        // Reading stops at the dot, so the value is truncated, not rounded.
        assertEquals(1L, Helpers.toLong("1.9"));
        assertEquals(0L, Helpers.toLong("x"));
        assertEquals(1000.0, Helpers.toDouble("1e3"), 0);
        assertEquals(0.0, Helpers.toDouble("nope"), 0);
    }
}
