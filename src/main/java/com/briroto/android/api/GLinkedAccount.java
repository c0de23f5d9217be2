package com.briroto.android.api;

/**
 * An external account linked to the user; getType returns one of the
 * LINKED_ACCOUNT_TYPE_* values of BrirotoConstants.
 */
public interface GLinkedAccount
{
    String getType();
    int getState();
    int getLogin();
}
