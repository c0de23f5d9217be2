package com.briroto.android.core;

import com.briroto.android.lib.json.JsonSerializer;

/**
 * Helpers on core types.
 */
public class CoreTools
{
    /**
     * Returns the primitive as JSON text, or null for a null primitive.
     */
    public static String primitiveToString(GPrimitive primitive)
    {
        // The check keeps JsonSerializer from seeing null, so an absent primitive maps to null
        // text.
        return (null != primitive) ? JsonSerializer.toString(primitive) : null;
    }
}
