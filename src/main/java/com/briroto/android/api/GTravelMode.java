package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;

/**
 * A mode of travel, stored and restored through encode and decode.
 */
public interface GTravelMode extends GPersistable
{
    int getMode();
    GPrimitive getSettings();
    boolean isEqual(GCommon other);
}
