/*
 * Fetches one user's profile from the server and copies changed fields onto the local user object.
 * The parsed JSON lands in UserResponse, and process then compares each field with the user's
 * current value, raises image and nickname events, and saves the user manager once if anything
 * changed. For the current user it also asks for version fields and updates the stored account
 * creation time and favorites version.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class UserUpdateJob extends BaseRequest
{
    public UserUpdateJob(GBrirotoPrivate briroto, GUserPrivate user)
    {
        m_briroto = briroto;
        m_user    = user;
        m_self    = user.isSelf();
        m_userId  = user.getId();
        // Both fields point to one response handler, the base field for parsing and m_userResponse
        // for typed reads in process.
        response = m_userResponse = new UserResponse();
    }

    @Override
    public void cancel()
    {
        // A fresh handler drops any fields parsed before the cancel, keeping both references on
        // the same object.
        response = m_userResponse = new UserResponse();
    }

    @Override
    public boolean process()
    {
        // handle any user info request error
        if (!m_userResponse.result.equals("ok"))
        {
            // On a non-ok result the current user is kept, while any other user is removed from
            // the user manager; both cases return false.
            if (m_user.isSelf())
            {
                return false;
            }

            // remove user when user info request fails
            ((GUserManagerPrivate)m_briroto.getUserManager()).removeUser(m_user);
            return false;
        }

        // update nickname
        boolean updated = false;
        int     nicknameEventId = 0;
        if (!Helpers.safeEquals(m_userResponse.name, m_user.getNickname()))
        {
            // A changed nickname is applied only when the user's nickname is synced; its event is
            // held in nicknameEventId and raised after the other fields are updated.
            if (m_user.isNicknameSynced())
            {
                m_user.setNicknameCore(m_userResponse.name);
                nicknameEventId = 1;
                updated = true;
            }
        }

        // update avatar if changed
        GImagePrivate avatar = (GImagePrivate)m_user.getAvatar();
        // Avatar changes are gated on isAvatarSynced, while the logo below is always replaced; in
        // both, state is reset to 0, the URL is set and the hash is cleared before listeners get
        // the event.
        if (!Helpers.safeEquals(m_userResponse.avatarUrl, avatar.getUrl()))
        {
            if (m_user.isAvatarSynced())
            {
                // set this as state to load and notify avatar listeners
                avatar.setState(0);
                avatar.setUrl(m_userResponse.avatarUrl);
                avatar.setHashCode(null);
                avatar.eventsOccurred(m_briroto, 7, 1, avatar);
                updated = true;
            }
        }

        // update logo if changed
        GImagePrivate logo = (GImagePrivate)m_user.getLogo();
        if (!Helpers.safeEquals(m_userResponse.logoUrl, logo.getUrl()))
        {
            // set this as state to load and notify logo listeners
            logo.setState(0);
            logo.setUrl(m_userResponse.logoUrl);
            logo.setHashCode(null);
            logo.eventsOccurred(m_briroto, 7, 1, logo);
            updated = true;
        }

        // update primary color
        if (!Helpers.safeEquals(m_userResponse.primaryColor, m_user.getPrimaryColor()))
        {
            // Colours carry no sync check and are copied whenever they differ.
            m_user.setPrimaryColor(m_userResponse.primaryColor);
            updated = true;
        }

        // update secondary color
        if (!Helpers.safeEquals(m_userResponse.secondaryColor, m_user.getSecondaryColor()))
        {
            m_user.setSecondaryColor(m_userResponse.secondaryColor);
            updated = true;
        }

        // notify any listeners
        if (0 != nicknameEventId)
        {
            // Raised after the avatar, logo and colour updates, with the user as source.
            m_user.eventsOccurred(m_briroto, 3, nicknameEventId, m_user);
        }

        // save if needed
        if (updated)
        {
            ((GUserManagerPrivate)m_briroto.getUserManager()).save();
        }

        // if this is self, we might need to update your favorites version etc
        if (m_self)
        {
            GConfigPrivate config = (GConfigPrivate)m_briroto.getConfig();
            long currentCreated = config.getAccountCreationTime();
            // A creation time of 0 means the response had no created_time, since the handler
            // starts at 0; the config is saved only when a non-zero value differs from the stored
            // one.
            if ((0 != m_userResponse.accountCreationTime) && (currentCreated != m_userResponse.accountCreationTime))
            {
                config.setAccountCreationTime(m_userResponse.accountCreationTime);
                config.save();
            }
            // favoritesVersion stays null unless the response had a favorites entry.
            if (null != m_userResponse.favoritesVersion)
            {
                ((GFavoritesManagerPrivate)m_briroto.getFavoritesManager()).checkFavoritesVersion(m_userResponse.favoritesVersion);
            }
        }
        return true;
    }

    /**
     * For the current user the path is "users/self?fields=versions" and the method returns true;
     * for any other user, e.g. id "u42", it is "users/u42" and the method returns false.
     */
    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/");
        boolean viaPost = false;
        if (m_self)
        {
            sb.append("self?fields=versions");
            viaPost = true;
        }
        else
        {
            sb.append(m_userId);
        }
        return viaPost;
    }

    private GBrirotoPrivate                   m_briroto;
    private GUserPrivate                      m_user;
    private String                            m_userId;
    private UserResponse                      m_userResponse;
    private boolean                           m_self;

    /**
     * Fills its fields from the response as the JSON parser reports each primitive; keys it does
     * not know are ignored, and returning true lets parsing continue.
     */
    private static class UserResponse extends JsonHandler
    {
        public String  name;
        public String  avatarUrl;
        public String  logoUrl;
        public String  primaryColor;
        public String  secondaryColor;
        public String  favoritesVersion;
        public long    accountCreationTime;

        public UserResponse()
        {
            accountCreationTime = 0;
        }

        @Override
        public boolean primitive(int type, GJsonPrimitive value)
        {
            switch (type)
            {
                // result is read only under type 1, favorites only under type 3, and every other
                // field only under type 2.
                case 1:
                    if (key.equals("result"))
                    {
                        result = value.ownString(true);
                    }
                    break;

                case 3:
                    if (key.equals("favorites"))
                    {
                        favoritesVersion = value.ownString(false);
                    }
                    break;

                case 2:
                    if (key.equals("name"))
                    {
                        name = value.ownString(false);
                    }
                    else if (key.equals("avatar"))
                    {
                        avatarUrl = value.ownString(false);
                    }
                    else if (key.equals("logo"))
                    {
                        logoUrl = value.ownString(false);
                    }
                    else if (key.equals("primaryColor"))
                    {
                        primaryColor = value.ownString(false);
                    }
                    else if (key.equals("secondaryColor"))
                    {
                        secondaryColor = value.ownString(false);
                    }
                    else if (key.equals("created_time"))
                    {
                        accountCreationTime = value.getLong();
                    }
                    else if (key.equals("time"))
                    {
                        time = value.getLong();
                    }
                    else if (key.equals("error"))
                    {
                        error = value.ownString(true);
                    }
                    else if (key.equals("error_detail"))
                    {
                        errorDetail = value.ownString(true);
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int type)
        {
            // done when the object at level 1 ends
            if (1 == type)
            {
                // Popping this handler returns control to the parser's previous handler.
                stack.popHandler();
            }
            return true;
        }
    }
}
