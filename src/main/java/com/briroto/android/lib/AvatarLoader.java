/*
 * Serves contact avatars for URIs in the person scheme. The scheme is registered at construction,
 * and load pulls the user id out of the URI and asks the contacts provider for that user's avatar.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContactsProvider;

class AvatarLoader extends SchemeContentProvider {

    private GContactsProvider                           contactsProvider;

    //  ===================================================
    //
    //  Constructor
    //
    //  ===================================================

    public AvatarLoader(GContactsProvider contactsProvider) {
        this.contactsProvider = contactsProvider;
        setScheme(PersonBase.personSchema());
    }

    //  ===================================================
    //
    //  SchemeContentProvider Overloads
    //
    //  ===================================================

    @Override
    public GCommon load(GUri uri) {
        try {
            long userId = PersonBase.personIdFromUri(uri);
            // A result of -1 is treated as no id, and nothing is loaded.
            if (-1 == userId) {
                return null;
            }

            return contactsProvider.loadAvatar(userId);
        } catch (Exception e) {
            // Any failure is logged and turned into a null result instead of propagating.
            Debug.ex(e, false);
        }

        return null;
    }
}
