package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The cards of the user. It is an event sink for the CARDS_* bits in BrirotoEvents.
 */
public interface GCardManager extends GEventSink
{
    GArray<GCard> getCards();
    boolean anyActiveTracked();
    /**
     * cardId is the value of GCard.getId.
     */
    GCard findCardByCardId(String cardId);
}
