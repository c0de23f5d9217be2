package com.briroto.android.core;

/**
 * Receives the fixes and state changes of a GLocationProvider.
 */
public interface GLocationListener extends GCommon
{
    /**
     * Called with each fix while the provider is started.
     */
    void locationChanged(GLocation location);
    void stateChanged(int state);
}
