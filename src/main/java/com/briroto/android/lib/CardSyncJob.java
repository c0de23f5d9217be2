/*
 * Refreshes the card manager from the server and then expires active tickets whose card is gone.
 * start either asks the server for cards or skips the request when no account is linked and no
 * card was created. SyncListener sends received lists to onCardsReceived and errors to a failed
 * sync. onCardsReceived decodes the cards, marks the manager synced and sweeps the tickets. The
 * error path only marks the sync as failed and expires nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class CardSyncJob extends CardHandler
{
    private static class SyncListener extends CardListener<CardSyncJob>
    {
        public SyncListener(CardSyncJob job)
        {
            setTarget(job);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive list)
        {
            CardSyncJob job = target;
            job.onCardsReceived(list);
        }

        @Override
        public void onError(ServerRequestTask e, String error)
        {
            CardSyncJob job = target;
            job.setSynced(false);
        }
    }

    public CardSyncJob(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
        m_cardManager = briroto.getCardManagerPrivate();
    }

    public void start()
    {
        GConfigPrivate config = briroto.getConfigPrivate();
        if (!config.areAccountsLinked() && !config.hasCardBeenCreated())
        {
            // With nothing to fetch, a null list skips decoding but still marks the sync done and
            // sweeps tickets. Any active ticket whose card_id the manager cannot find is then
            // expired.
            onCardsReceived(null);
            return;
        }
        CardsRequest req = new CardsRequest(new SyncListener(Helpers.<CardSyncJob> wrapThis(this)));
        briroto.getServerPost().invokeEndpoint(req, true, true);
    }

    private void setSynced(boolean isSynced)
    {
        m_cardManager.setSynced(isSynced);
    }

    private void onCardsReceived(GPrimitive list)
    {
        if (list != null)
        {
            CardDecoder.decodeCards(m_cardManager, list);
            // An empty server list means the account has no cards, so the card-created flag is
            // cleared. The next start then skips the request unless accounts are linked.
            if (list.size() == 0)
            {
                GConfigPrivate config = briroto.getConfigPrivate();
                config.setCardCreated(false);
            }
        }
        setSynced(true);

        // Expire active tickets whose card no longer exists.
        expireStaleTickets();
    }

    private void expireStaleTickets()
    {
        GArray<GTicket> activeTickets = briroto.getHistoryManager().getTickets();

        int count = activeTickets.length();
        for (int idx = 0; idx < count; ++idx)
        {
            GTicket ticket = activeTickets.at(idx);
            // Note: active tickets come first in this list
            if (!ticket.isActive()) break; // no point to continue
            GPrimitive property = ticket.getProperty(0, Helpers.staticString("card_id"));
            // Tickets with no card_id property or an empty id are left alone. Only tickets that
            // point at a card missing from the manager are expired.
            if (property != null)
            {
                String cardId = property.getString();
                if (!Helpers.isEmpty(cardId))
                {
                    // This ticket should have a corresponding card
                    GCardManagerPrivate cardManager = m_cardManager;
                    if (cardManager.findCardByCardId(cardId) == null)
                    {
                        ticket.expire();
                    }
                }
            }
        }
    }

    private GCardManagerPrivate m_cardManager;
}
