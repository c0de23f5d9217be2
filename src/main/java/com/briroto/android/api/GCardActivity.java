package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The events posted to one card.
 */
public interface GCardActivity extends GEventSink
{
    /**
     * Matches GCard.getId of the card the events belong to.
     */
    String getCardId();
    GArray<GCardEvent> getEvents();
    boolean isSynced();
}
