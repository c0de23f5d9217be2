package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A component tied to a network identified by its SSID.
 *
 */
interface NetworkBinding extends GCommon
{
    /**
     * Access the SSID of the network this component is bound to.
     *
     * @return     The SSID of the network
     */
    String getSSID();

    /**
     * Attach the Briroto object this component works with.
     *
     * @param briroto     The Briroto object
     */
    void attachBriroto(GBrirotoPrivate briroto);

    /**
     * Deactivate this component.
     */
    void deactivate();
}
