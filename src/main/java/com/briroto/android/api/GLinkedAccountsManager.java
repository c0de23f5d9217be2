package com.briroto.android.api;

/**
 * The user's linked accounts. It is an event sink for the LINKED_ACCOUNTS_* bits in
 * BrirotoEvents.
 */
public interface GLinkedAccountsManager extends GEventSink
{
    /**
     * type is one of the LINKED_ACCOUNT_TYPE_* values of BrirotoConstants.
     */
    GLinkedAccount getAccount(String type);
    boolean canSend(GInvite invite);
    boolean refresh();
}
