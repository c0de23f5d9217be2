package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

public interface GFavoritesManagerPrivate extends GFavoritesManager
{
    void checkFavoritesVersion(String receivedVersion);
    void updateFavorite(GTicket ticket, int index);
    /**
     * Favorites arrive as one blob with a version; the index is a long here but an int in
     * updateFavorite.
     */
    void updateFavorites(GPrimitive blob, String version, long index);
}
