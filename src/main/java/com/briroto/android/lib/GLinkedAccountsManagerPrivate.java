package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Internal side of GLinkedAccountsManager. Accounts are keyed by a type string. Link, refresh and
 * unlink each have a Complete and a Failed callback that take the existing and the updated
 * account.
 */
public interface GLinkedAccountsManagerPrivate extends GLinkedAccountsManager
{
    GEventSink confirm(String type, GPrimitive profile);
    GPrimitive getAccountProperty(String type, String key);
    int getCount(boolean linkedOnly);
    boolean isSynced();
    GLinkedAccount link(String type, GPrimitive profile);
    GLinkedAccount link(String type, GPrimitive profile, boolean verified);
    void linkComplete(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount);
    void linkFailed(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount);
    /**
     * A list request ends in listComplete with the new accounts or listFailed with the server
     * error.
     */
    void listComplete(GVector<GLinkedAccount> updatedAccounts);
    void listFailed(GServerError error);
    GLinkedAccount refresh(String type, GPrimitive profile);
    void refreshComplete(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount);
    void refreshFailed(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount);
    void setAccountProperty(String type, String key, GPrimitive value);
    void start(GBrirotoPrivate briroto);
    void stop();
    GLinkedAccount unlink(String type);
    void unlinkComplete(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount);
    void unlinkFailed(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount);
    GArray<GLinkedAccount> getAccounts();
}
