package com.briroto.android.api;

/**
 * A kind of card offered by the server.
 */
public interface GCardType
{
    String getId();
}
