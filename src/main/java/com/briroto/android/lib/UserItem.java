/*
 * Presents a GUser as a Person. The name is read from the user's nickname on each call, while the
 * avatar is copied once at construction.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GUser;

class UserItem extends Person
{
    private GUser m_user;

    //=========================================================================
    // Public Methods
    //=========================================================================

    public UserItem(GUser user)
    {
        m_user = user;
        avatar = user.getAvatar();
    }

    public String getName()
    {
        return m_user.getNickname();
    }

    public GUser getUser()
    {
        return m_user;
    }
}
