package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Tickets the user saved to send again. It is an event sink for the FAVORITES_* bits in
 * BrirotoEvents.
 */
public interface GFavoritesManager extends GEventSink
{
    GArray<GTicket> getFavorites();
    boolean hasFavorite(GTicket ticket);
    /**
     * Returns the favorite that matches the ticket, or null.
     */
    GTicket findMatch(GTicket ticket);
    void addFavorite(GTicket ticket);
    void removeFavorite(GTicket ticket);
    /**
     * index is a position in the list that getFavorites returns.
     */
    void removeFavorite(int index);
    /**
     * from and to are positions in that same list.
     */
    void moveFavorite(int from, int to);

    /**
     * The ticket being composed, kept apart from the favorites list.
     */
    void setDraft(GTicket ticket);
    GTicket getDraft();
}
