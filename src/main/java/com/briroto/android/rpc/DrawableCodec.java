/*
 * Converts images between GDrawable objects and Base64 text, and writes such text into a message
 * with fixed content-type and content-encoding fields. Encoding and decoding report every failure
 * by returning null rather than throwing.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.utils.Base64;

class DrawableCodec
{

    /**
     * Base64 text is decoded into a byte buffer and handed to a new drawable, which must then
     * decompress. Null input, any exception, or a failed decompress all return null.
     */
    public static GDrawable decodeDrawable(String data)
    {
        if(data == null)
        {
            return null;
        }

        try
        {
            final byte[] buffer = Base64.decode(data);
            final GDrawablePrivate drawable = (GDrawablePrivate) CoreFactory.createDrawable();
            drawable.setBuffer(buffer, buffer.length, true);
            return drawable.decompress(true) ? drawable : null;
        }
        catch (Exception ignored)
        {

        }

        return null;
    }

    /**
     * The drawable is compressed first and its buffer Base64-encoded, then the buffer is cleared
     * so the compressed bytes are not kept on the drawable. A failed compress gives null, and so
     * does a drawable that is not a GDrawablePrivate, because the cast failure is caught.
     */
    public static String encodeDrawable(GDrawable drawable)
    {
        if(drawable == null)
        {
            return null;
        }

        try
        {
            final GDrawablePrivate drawablePrivate = (GDrawablePrivate) drawable;

            if (!drawablePrivate.compress())
            {
                return null;
            }

            final String encoded = Base64.encode(drawablePrivate.getBuffer(), drawablePrivate.getLength(), 0);
            drawablePrivate.clearBuffer();

            return encoded;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * data is written as given, so it must already be Base64 text, such as the output of
     * encodeDrawable.
     */
    public static void packImageData(String data, GPrimitive p)
    {
        p.put(Helpers.staticString("content-type"), Helpers.staticString("image/jpg"));
        p.put(Helpers.staticString("content-encoding"), Helpers.staticString("base64"));
        p.put(Helpers.staticString("data"), data);
    }

    public static void packDrawable(GDrawable drawable, GPrimitive p)
    {
    }

}
