package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

public interface GExtension
{
    String getName();
    String getBrand();
    /**
     * The listener is told when this extension is activated or deactivated.
     */
    void start(GBriroto briroto, GExtensionListener listener);
    void stop();
    void setActive(boolean active);
}
