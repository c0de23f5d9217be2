package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

/**
 * Stands for the server, which does not exist here: hands the history manager an empty history,
 * as TicketsEndpoint.process does with the server's answer after login.
 */
public class HistoryFromServer
{
    public static void empty(GBriroto briroto)
    {
        ((GHistoryManagerPrivate) briroto.getHistoryManager()).syncedWithServer(new InternalStructs.SyncResult(), false);
    }
}
