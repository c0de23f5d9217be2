package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;

public interface GExtensionManager
{
    void start(GBriroto briroto);
    void stop();
    void setActive(boolean active);
    /**
     * The brand is set on the manager, while each extension reports its own through getBrand.
     */
    void setBrand(String brand);
    void add(GExtension extension);
    void enable(GExtension extension, boolean enable);
    GArray<GExtension> getExtensions();
}
