package com.briroto.android.api;

/**
 * A provider that tracking can be handed off to; isEnabled tells whether it is on.
 */
public interface GHandoffProvider
{
    String getProviderId();
    boolean isEnabled();
}
