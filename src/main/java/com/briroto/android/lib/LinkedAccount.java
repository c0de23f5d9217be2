/*
 * Holds one linked account's type, state, status, login value, identifier, user name, display name
 * and last server error, with plain getters and setters. merge folds a partial update of the same
 * type into it, treating 0 and null as absent. A new account starts with state, status and login
 * at 0 and every other field null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.hal.Helpers;

class LinkedAccount implements GLinkedAccountPrivate
{
    //=========================================================================
    // LinkedAccount Implementation
    //=========================================================================

    public LinkedAccount(String type)
    {
        // Only the type is supplied; the numeric fields start at 0, which merge also reads as "not
        // present".
        m_type = type;
        m_state = 0;
        m_status = 0;
        m_login = 0;
    }

    //=========================================================================
    // GLinkedAccountPrivate Implementation
    //=========================================================================

    @Override
    public void merge(GLinkedAccountPrivate account)
    {
        // An update whose type differs is ignored entirely; if both types are null the update is
        // applied.
        if (!Helpers.safeEquals(m_type, account.getType())) {
            return;
        }
        // Merge account state if it is present in update
        int state = account.getState();
        // Because 0 means absent, merge can never reset state, status or login back to 0;
        // setState, setStatus and setLogin must be used for that.
        if (state != 0) {
            m_state = state;
        }
        // Merge account status if it is present in update
        int status = account.getStatus();
        if (status != 0) {
            m_status = status;
        }
        // Merge account identifier if it is present in update
        String id = account.getId();
        // Null strings likewise keep the current value, so merge cannot clear the identifier, user
        // name or display name.
        if (id != null) {
            m_id = id;
        }
        // Merge account username if it is present in update
        String username = account.getUserName();
        if (username != null) {
            m_username = username;
        }
        // Merge display name if it is present in update
        String alias = account.getDisplayName();
        if (alias != null) {
            m_alias = alias;
        }
        // Merge account login state if it is present in update
        int login = account.getLogin();
        if (login != 0) {
            m_login = login;
        }
        // Merge error if it is present in update
        GServerError error = account.getError();
        // A null error in the update keeps the previous error; clearing it needs setError(null).
        if (error != null) {
            m_error = error;
        }
    }

    //=========================================================================
    // GLinkedAccount Interface
    //=========================================================================

    @Override
    public String getDisplayName()
    {
        return m_alias;
    }

    @Override
    public GServerError getError()
    {
        return m_error;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public int getLogin()
    {
        return m_login;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    @Override
    public int getStatus()
    {
        return m_status;
    }

    @Override
    public String getType()
    {
        return m_type;
    }

    @Override
    public String getUserName()
    {
        return m_username;
    }

    @Override
    public void setDisplayName(String alias)
    {
        m_alias = alias;
    }

    @Override
    public void setError(GServerError error)
    {
        m_error = error;
    }

    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    @Override
    public void setLogin(int login)
    {
        m_login = login;
    }

    @Override
    public void setState(int state)
    {
        m_state = state;
    }

    @Override
    public void setStatus(int status)
    {
        m_status = status;
    }

    @Override
    public void setType(String type)
    {
        m_type = type;
    }

    @Override
    public void setUserName(String username)
    {
        m_username = username;
    }

    //=========================================================================
    // Private Data
    //=========================================================================

    private String m_type;
    /**
     * A value of 0 in these three fields is both the initial value and the marker merge skips.
     */
    private int m_state;
    private int m_status;
    private int m_login;
    private String m_alias;
    private String m_username;
    private String m_id;
    private GServerError m_error;
}
