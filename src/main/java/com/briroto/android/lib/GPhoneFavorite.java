package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * A named favorite that can be turned into a ticket.
 */
public interface GPhoneFavorite
{
    GTicket toTicket();
    String getName();
}
