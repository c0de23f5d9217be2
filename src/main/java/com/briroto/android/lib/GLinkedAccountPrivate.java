package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GServerError;

/**
 * Internal side of a linked account: setters, and merge of another account into this one.
 */
public interface GLinkedAccountPrivate extends GLinkedAccount
{
    void merge(GLinkedAccountPrivate account);
    String getDisplayName();
    GServerError getError();
    String getId();
    int getStatus();
    String getUserName();
    void setDisplayName(String alias);
    void setError(GServerError error);
    void setId(String id);
    void setLogin(int login);
    void setState(int state);
    void setStatus(int status);
    void setType(String type);
    void setUserName(String username);
}
