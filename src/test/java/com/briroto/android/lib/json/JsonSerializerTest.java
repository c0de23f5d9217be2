package com.briroto.android.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Primitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSerializerTest
{
    @Test
    public void nestedPrimitiveWithEscapesAndUnicodeRoundTrips()
    {
        Primitive root = new Primitive(2);
        root.put("text", "say \"hi\"\\ / tab\t line\n caf\u00e9 \ud83d\ude00 \u2028 \u0001");
        root.put("key \"quoted\"\\", -42L);
        root.put("ratio", -2.5);
        root.putNull("none");
        Primitive list = new Primitive(1);
        list.put(true);
        Primitive inner = new Primitive(2);
        inner.put("deep", "\u00fc");
        inner.put("empty", new Primitive(1));
        list.put(inner);
        root.put("list", list);

        GPrimitive back = JsonSerializer.toPrimitive(JsonSerializer.toString(root));
        assertTrue(root.isEqual(back));

        // What a server writes: escaped code units, a surrogate pair, white space and an exponent
        GPrimitive parsed = JsonSerializer.toPrimitive(
            " { \"n\\u00e4me\" : \"\\u00e9\\ud83d\\ude00\\/\" , \"v\" : [ 1e3 , -7 ] } ");
        assertEquals("\u00e9\ud83d\ude00/", parsed.getString("n\u00e4me"));
        assertEquals(1000.0, parsed.get("v").getDouble(0), 0);
        assertEquals(-7L, parsed.get("v").getLong(1));

        // A truncated reply is a parse failure, not a partial success
        JsonParser parser = new JsonParser();
        parser.pushHandler(new JsonSerializer.PrimitiveHandler(parser, 1));
        assertFalse(parser.parse("{\"result\":\"ok\",\"response\":{\"id\":"));
    }
}
