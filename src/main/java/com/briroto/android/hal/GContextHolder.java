package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.GBriroto;

/**
 * Holds the Android Context and resource gateway the library works with.
 */
public interface GContextHolder
{
    Context getContext();
    void setContext(Context context);
    GResourceGateway getResourceGateway();
    /**
     * Library code finds the app's strings and drawables through this gateway.
     */
    void setResourceGateway(GResourceGateway gateway);

    /**
     * Throws BrirotoException when the manifest lacks what the full library needs.
     */
    void verifyFullConfiguration(GBriroto briroto);

    /**
     * Throws BrirotoException when the manifest lacks what the lite library needs.
     */
    void verifyLiteConfiguration(GBriroto briroto);
}
