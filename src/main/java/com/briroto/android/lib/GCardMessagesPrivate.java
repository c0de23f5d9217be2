/*
 * Widens the public card messages interface with hooks for library code: start takes the briroto
 * instance, events and per-message status strings are pushed in, sync completion is signalled, and
 * stop ends it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.hal.GVector;

public interface GCardMessagesPrivate extends GCardMessages
{
    void start(GBrirotoPrivate briroto);

    void addEvents(GVector<GCardEvent> events);

    void notifyMessageStatus(String messageId, String status);

    void notifySynced();

    void stop();

    /**
     * Updates card id identifying the messages for the card.
     */
    void setCardId(String cardId);
}
