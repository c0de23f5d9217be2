package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GVector;

/**
 * Base of a person made up from other people (MergedPerson). The subclass fills mContacts, which
 * is the person's contact list itself, and picks the avatar in mAvatar.
 */
abstract class PersonBase extends Person
{
    protected PersonBase()
    {
        // mContacts refers to the inherited contacts vector, so changes through either name show
        // in both. Reassigning one of them breaks the link.
        mContacts = contacts;
    }

    @Override
    public GImage getAvatar()
    {
        return mAvatar;
    }

    // The contact list of this person (the same vector as Person.contacts)
    protected GVector<GContact> mContacts;

    // The avatar, null until one is picked
    protected GImage mAvatar;
}
