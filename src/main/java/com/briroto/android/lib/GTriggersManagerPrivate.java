package com.briroto.android.lib;

import com.briroto.android.api.GTriggersManager;
import com.briroto.android.core.GRegion;

/**
 * Internal side of GTriggersManager, told when regions are entered and left.
 */
public interface GTriggersManagerPrivate extends GTriggersManager
{
    void regionEntered(GRegion region);
    void regionLeft(GRegion region);
    void start(GBrirotoPrivate briroto);
    void stop();
}
