/*
 * Deletes tickets once they complete, depending on the configured delete-after-complete mode.
 * Callers call start first, then attach it to tickets with watchTicket. When a type 4 event with
 * bit 26 set arrives, it deletes the ticket in mode 1, only logs in mode 2, and then detaches
 * itself from that ticket. stop detaches it from every ticket the history manager holds.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

/* package */ class DeleteAfterCompleteListener implements GEventListener {

    private GBrirotoPrivate briroto;

    public DeleteAfterCompleteListener() {
    }

    /**
     * Read from the config on every completion, so changes to the config apply to later tickets.
     */
    private int getDeleteMode() {
        return briroto.getConfig().getDeleteAfterComplete();
    }

    private void onTicketCompleted(GTicket ticket) {
        Helpers.log(1, "[DeleteAfterComplete.ticketCompleted]");

        int deleteMode = getDeleteMode();

        if (1 == deleteMode) {
            Helpers.log(1, "[DeleteAfterComplete.ticketCompleted] Deleting immediately");
            ticket.deleteTicket();
        } else if (2 == deleteMode) {
            Helpers.log(1, "[DeleteAfterComplete.ticketCompleted] Scheduling deletion (not yet implemented)");
        }

        // Detaching happens in every mode, so each watched ticket is handled at most once.
        ticket.removeListener(Helpers.wrapThis(this));
    }

    public void start(GBrirotoPrivate briroto) {
        this.briroto = briroto;
    }

    public void stop() {
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int count = tickets.length();

        for (int i = 0; i < count; i++) {
            GTicket ticket = tickets.at(i);
            ticket.removeListener(Helpers.wrapThis(this));
        }
    }

    public void watchTicket(GTicketPrivate ticket) {
        ticket.addListener(Helpers.wrapThis(this));
    }

    public void unwatchTicket(GTicketPrivate ticket) {
        ticket.removeListener(Helpers.wrapThis(this));
    }

    @Override
    public void eventsOccurred(GBriroto base, int type, int events, Object cookie) {
        if (4 == type) {
            // ticket completed
            if ((events & (1 << 26)) != 0) {
                GTicket ticket = (GTicketPrivate) cookie;
                onTicketCompleted(ticket);
            }
        }
    }

}
