package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;

/**
 * Invite recipients, removed by index and listed whole or through a string filter.
 */
public interface GRecipientsManager
{
    void addRecipient(GInvite invite);
    GArray<GInvite> getRecipients();
    boolean hasRecipient(GInvite invite);
    void removeRecipient(int index);
    void start(GBriroto briroto_);
    void stop();
    GArray<GInvite> getRecipients(String filter);
}
