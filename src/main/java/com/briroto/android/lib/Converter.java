package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * An interface for a converter from one object to another.
 */
interface Converter<FROM, TO> extends GCommon
{
    /**
     * Convert the given object.
     * 
     * @param source    The object to be converted.
     * 
     * @return The converted object.
     */
    public TO convert(FROM source);
}
