package com.briroto.android.hal;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPhoneFavorite;

/**
 * Reads the phone's starred contacts. refresh() loads them and tells the listener when ready.
 */
public interface GPhoneFavoriteProvider
{
    void start(GPhoneFavoriteListener listener, GHandler handler);
    void stop();
    /**
     * force loads the list again even when one is already there.
     */
    void refresh(boolean force);
    GArray<GPhoneFavorite> getPhoneFavorites();
}
