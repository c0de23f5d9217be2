package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Entry point for batch requests to register and deregister, plus endpoint selection.
 */
interface CommandHandler extends GCommon
{
    public void addListener2(BatchRequest task);
    public void removeListener2(BatchRequest task);
    public void setEndpoint(String endpoint);
}
