package com.briroto.android.hal;

/**
 * Told when a phone favorites provider has its list ready.
 */
public interface GPhoneFavoriteListener
{
    /**
     * sender is the provider whose list is ready.
     */
    void phoneFavoritesReady(GPhoneFavoriteProvider sender);
}
