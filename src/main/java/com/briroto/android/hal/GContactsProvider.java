package com.briroto.android.hal;

import com.briroto.android.lib.GPerson;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;

/**
 * Loads the people of an address book and tells its listener when a load completes.
 */
public interface GContactsProvider
{
    void start(GContactsListener listener, GHandler handler);
    void stop();
    void setActive(boolean active);
    /**
     * Starts a new load; the listener hears when it completes.
     */
    void refresh();
    GVector<GPerson> getPeople();
    GDrawable loadAvatar(long contactId);
}
