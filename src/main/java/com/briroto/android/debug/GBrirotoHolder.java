package com.briroto.android.debug;

import com.briroto.android.api.GBriroto;

/**
 * Interface to describe entity contains instance of {@link GBriroto}
 */
public interface GBrirotoHolder
{
    /**
     * Property name of intent to pass Class name to {@link ActivityOMExplorer}
     */
    public static final String INTENT_PROPERTY_NAME = "BRIROTO_API_HOLDER";

////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return instance of {@link GBriroto}
     */
    public GBriroto getBriroto();
}
