package com.briroto.android.lib;

/**
 * Imports an account from a ticket id and reports to a GAccountImportListener, not to
 * GAccountListener.
 */
public interface GAccountProvider
{
    void setAccountListener(GAccountImportListener listener);
    boolean create(String ticketId);
    void cancel();
}
