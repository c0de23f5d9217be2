/*
 * Pairs a user with a message data row. Both are stored by reference exactly as given and returned
 * unchanged, with no null checks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;

class UserMessageImpl implements GUserMessage
{
    public UserMessageImpl(GUser user, GDataRow message)
    {
        mUser = user;
        mMessage = message;
    }

    public GDataRow getMessage()
    {
        return mMessage;
    }

    public GUser getUser()
    {
        return mUser;
    }

    private GUser mUser;
    private GDataRow mMessage;
}
