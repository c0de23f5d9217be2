package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;

/**
 * Wraps one message as a data row.
 */
public interface GUserMessage
{
    GDataRow getMessage();
}
