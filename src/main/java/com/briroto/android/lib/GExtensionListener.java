package com.briroto.android.lib;

/**
 * Callbacks on the activation state of a GExtension.
 */
public interface GExtensionListener
{
    void activated(GExtension extension);
    void deactivated(GExtension extension);
}
