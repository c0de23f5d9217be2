package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

public interface GEvent
{
    /**
     * Needs the briroto to send through.
     */
    void send(GBriroto briroto);
}
