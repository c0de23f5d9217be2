/*
 * Bundles a user, a ticket and an invite given at construction and returns each unchanged; nothing
 * is validated, so any of them may be null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;

class UserTicket implements GUserTicket
{
    public UserTicket(GUser user, GTicket ticket, GInvite invite)
    {
        m_user = user;
        m_ticket = ticket;
        m_invite = invite;
    }

    @Override
    public GInvite getInvite() { return m_invite; }
    @Override
    public GTicket getTicket() { return m_ticket; }
    @Override
    public GUser   getUser()   { return m_user;   }

    private GUser   m_user;
    private GTicket m_ticket;
    private GInvite m_invite;
}
