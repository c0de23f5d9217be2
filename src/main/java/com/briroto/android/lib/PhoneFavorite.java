package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;

/**
 * Named phone contact that can be turned into a ticket carrying one invite.
 */
class PhoneFavorite implements GPhoneFavorite
{
    public PhoneFavorite(String name, String address, int type)
    {
        // Save state
        _name = name;
        _address = address;
        _type = type;
    }

    ////////////////////////////////////////////////////////////////////////
    // GPhoneFavorite Interface
    ////////////////////////////////////////////////////////////////////////

    /**
     * Creates a GTicket with the GInvite from this phone favorite.
     */
    public GTicket toTicket()
    {
        // Create ticket and invite
        GTicket ticket = BrirotoFactory.createTicket(0, null, null);
        GInvite invite = BrirotoFactory.createInvite(_type, _name, _address);

        // Add invite to ticket
        ticket.addInvite(invite);

        return ticket;
    }

    /**
     * Returns the address (i.e. phone number) for this phone favorite.
     */
    public String getAddress()
    {
        return _address;
    }

    /**
     * Returns the name of this phone favorite.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns the type of this phone favorite.
     */
    public int getType()
    {
        return _type;
    }

    private String _address;
    private String _name;
    private int _type;
}
