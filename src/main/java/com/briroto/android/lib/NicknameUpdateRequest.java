package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Update user nickname on the server.
 */
class NicknameUpdateRequest extends BaseApiEndpoint
{
/*- Constructor ------------------------------------------------------------------------------*/

    /**
     * Update the nickname associated with this user including optionally sending an old nickname to assist with the update.
     * @param briroto      Briroto engine instance that is running.
     * @param user         User whose nickname needs to be updated.
     * @param oldNickname  Previous nickname (before the updated nickname is sent in this call).  OK to be null.
     * @param reason       Reason for the nickname update.
     */
    public NicknameUpdateRequest(GBrirotoPrivate briroto, GUserPrivate user, String oldNickname, String reason)
    {
        m_briroto = briroto;
        m_user = user;
        m_reason = reason;

        // Both nicknames are cut to the configured maximum before sending, so the server never
        // sees a longer name.
        int maximumNicknameLength = briroto.getConfig().getMaximumNicknameLength();
        m_requestedNickname = user.getNickname();
        m_nickname = Helpers.substrlen(user.getNickname(), 0, maximumNicknameLength);
        if (!Helpers.isEmpty(oldNickname))
        {
            m_oldNickname = Helpers.substrlen(oldNickname, 0, maximumNicknameLength);
        }

        //  Start up response handler
        response = m_nicknameResponse = new ServerResponseHandler();
    }

/*- Overrides: BaseApiEndpoint --------------------------------------------------------------*/

    @Override
    public void cancel()
    {
        //  Replace the base response and the helper with a fresh handler
        response = m_nicknameResponse = new ServerResponseHandler();
    }

    @Override
    public boolean process()
    {
        if (m_nicknameResponse.result.equals("ok"))
        {
            // Applies the result only if the user's nickname has not changed since the request was
            // built; a newer local edit is left alone.
            if (Helpers.safeEquals(m_requestedNickname, m_user.getNickname()))
            {
                //  Apply the synced nickname to the user and save changes
                m_user.setNicknameCore(m_nickname);
                m_user.setNicknameSynced(true);
                GUserManagerPrivate userManager = (GUserManagerPrivate) m_briroto.getUserManager();
                userManager.save();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/update?name=");
        if (!Helpers.isEmpty(m_nickname))
        {
            sb.append(Helpers.urlEncode(m_nickname));
        }

        //  If there was an old nickname, send it as a parameter
        if (!Helpers.isEmpty(m_oldNickname))
        {
            sb.append("&old_name=");
            sb.append(Helpers.urlEncode(m_oldNickname));
        }

        //  Write name change reason - may be null
        if (!Helpers.isEmpty(m_reason))
        {
            sb.append("&reason=");
            // The reason is appended without URL encoding, unlike the nickname values.
            sb.append(m_reason);
        }
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

/*- Data Members -----------------------------------------------------------------------------*/

    private GBrirotoPrivate   m_briroto;
    private GUserPrivate      m_user;
    private String            m_nickname;
    private String            m_requestedNickname;
    private String            m_oldNickname;
    private String            m_reason;
    private ServerResponseHandler m_nicknameResponse;
}
