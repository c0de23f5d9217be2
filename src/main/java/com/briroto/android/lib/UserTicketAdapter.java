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
        _user   = user;
        _ticket = ticket;
    }

    @Override
    public GTicket getTicket() {
        // For the local user, returns the first ticket in history. Returns null when the user has
        // no Briroto instance or the history is empty.
        if (_user.isSelf()) {
            GBriroto briroto = ((GUserPrivate)_user).getBriroto();
            if (null == briroto) {
                return null;
            }

            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            return tickets.length() > 0 ? tickets.at(0) : null;
        } else {
            return ((GUserPrivate)_user).getActiveStandalone();
        }
    }

    @Override
    public String getUserId() {
        return _user.getId();
    }

    /**
     * The when argument is ignored. getTicket never returns this stored value.
     */
    @Override
    public void setTicket(GTicket ticket, long when){
        _ticket = ticket;
    }

    @Override
    public void setUser(GUser user){
        _user = user;
    }
}
