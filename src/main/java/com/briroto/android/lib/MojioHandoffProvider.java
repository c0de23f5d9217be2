/*
 * Supplies one HandoffConstants value as both provider id and handoff tag; everything else comes
 * from ForceableHandoffProvider.
 */
package com.briroto.android.lib;

/**
 * Handoff provider for Mojio.
 */
class MojioHandoffProvider extends ForceableHandoffProvider
{
    @Override
    public String getProviderId()
    {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }

    @Override
    public String getHandoffTag()
    {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }
}
