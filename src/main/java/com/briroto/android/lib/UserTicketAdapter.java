package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;

/**
 * Finds the ticket for a group member on demand instead of using the stored field.
 */
class UserTicketAdapter extends GroupMember {
    public UserTicketAdapter(GUser user, GTicket ticket) {
        this.user   = user;
        this.ticket = ticket;
    }

    @Override
    public GTicket getTicket() {
        // For the local user, returns the first ticket in history. Returns null when the user has
        // no Briroto instance or the history is empty.
        if (user.isSelf()) {
            GBriroto briroto = ((GUserPrivate)user).getBriroto();
            if (null == briroto) {
                return null;
            }

            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            return tickets.length() > 0 ? tickets.at(0) : null;
        } else {
            return ((GUserPrivate)user).getActiveStandalone();
        }
    }

    @Override
    public String getUserId() {
        return user.getId();
    }

    /**
     * The when argument is ignored. getTicket never returns this stored value.
     */
    @Override
    public void setTicket(GTicket ticket, long when){
        this.ticket = ticket;
    }

    @Override
    public void setUser(GUser user){
        this.user = user;
    }
}
