/*
 * Adjusts the inherited request-invite handling for tickets. The invite code is stored as both the
 * ticket's code and its id, the method name is ticket_invite, and the event flags value is 8192.
 */
package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;

/*package*/ class TicketInviteMethod extends RequestInviteMethod
{
    @Override
    protected void setInviteCode(GTicketPrivate ticket, String code) {
        ticket.setCode(code);
        ticket.setId(code);
    }

    public static String getMethodName() { return Helpers.staticString("ticket_invite"); }

    @Override
    protected int getEventFlags() { return 8192; }
    @Override
    public String getName() { return getMethodName(); }
    @Override
    protected String getInviteCode(GTicketPrivate ticket) { return ticket.getCode(); }
}
