package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GContactsProvider;

public interface GContactsManager
{
    void addProvider(GContactsProvider provider);
    void clearSearch();
    void clearLookup();
    void clear();
    /**
     * Returns nothing, so results come back through the given event.
     */
    void findPeopleForInvites(GArray<GInvite> invites, GEvent event);
    GPersonList getPersonList(String text, int types);
    /**
     * Takes a list returned by getPersonList.
     */
    void abort(GPersonList _list);
    void refresh();
    void setActive(boolean active);
    void start(GBriroto root);
    void stop();
}
