package com.briroto.android.hal;

/**
 * Receives the completion of a contacts provider load.
 */
public interface GContactsListener
{
    /**
     * provider is the sender, so one listener can serve several providers.
     */
    void contactsProviderUpdateComplete(GContactsProvider provider);
}
