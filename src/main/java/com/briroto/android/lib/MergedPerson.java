package com.briroto.android.lib;

import com.briroto.android.hal.GVector;

/**
 * Person that combines several people: names and id come from the first person, span is the sum of
 * all spans, and contacts are the union of all contacts.
 */
class MergedPerson extends PersonBase
{
    public MergedPerson(GPerson person) {
        mPerson = person;
        mSpan = 0;
        addPerson(person);
    }

    public MergedPerson(GPerson person1, GPerson person2) {
        mPerson = person1;
        mSpan = 0;
        addPerson(person1);
        addPerson(person2);
    }

    @Override
    public String getFirstName() {
        return mPerson.getFirstName();
    }

    @Override
    public String getLastName() {
        return mPerson.getLastName();
    }

    @Override
    public String getName() {
        return mPerson.getName();
    }

    @Override
    public String getCompany() {
        return mPerson.getCompany();
    }

    @Override
    public String getNormalizedFirstName() {
        return mPerson.getNormalizedFirstName();
    }

    @Override
    public String getNormalizedLastName() {
        return mPerson.getNormalizedLastName();
    }

    @Override
    public String getNormalizedName() {
        return mPerson.getNormalizedName();
    }

    @Override
    public String getNormalizedCompany() {
        return mPerson.getNormalizedCompany();
    }

    @Override
    public long getId() {
        return mPerson.getId();
    }

    @Override
    public int getSpan() {
        return mSpan;
    }

    @Override
    public void addContact(GContact contact) {
    }

    @Override
    public void prepareAvatar() {
    }

    /**
     * The first avatar found is kept; later people do not replace it.
     */
    public void addPerson(GPerson person) {
        // Add the person and span.
        mSpan += person.getSpan();

        // Add the person's avatar if necessary.
        if (null == mAvatar && null != person.getAvatar()) {
            mAvatar = person.getAvatar();
        }

        // Ensure the room is available.
        mContacts.ensureCapacity(mContacts.length() + person.getContacts().length());

        // Add the person's new contacts, or all if there are no contacts yet.
        if (mContacts.length() > 0) {
            // Add all unique contacts.
            boolean dirty = false;
            int length = person.getContacts().length();
            for (int i = 0; i < length; ++i) {
                // Check if the contact is already present.
                GContact newContact = (GContact)person.getContacts().at(i);
                boolean found = false;
                int contactCount = mContacts.length();
                for (int j = 0; j < contactCount; ++j) {
                    GContact contact = mContacts.at(j);
                    if (newContact.getType() == contact.getType()) {
                        String address1 = newContact.getNormalizedAddress();
                        String address2 = contact.getNormalizedAddress();
                        // Two contacts are treated as duplicates when they share a type and
                        // normalized address; this needs a non-null normalized address on the new
                        // contact.
                        if (address1.equals(address2)) {
                            found = true;
                            break;
                        }
                    }
                }

                // If an exact match wasn't found, add the contact.
                if (!found) {
                    mContacts.addElement(newContact);
                    dirty = true;
                }
            }

            // If the person's contacts were added to this person's contacts in place, re-sort.
            if (dirty) {
                sortContacts();
            }
        } else {
            // Add all the contacts of the person.
            int length = person.getContacts().length();
            for (int i = 0; i < length; ++i) {
                GContact contact = (GContact)person.getContacts().at(i);
                mContacts.addElement(contact);
            }
        }

        // Keep the source persons in a vector.
        mPersons.addElement(person);
    }

    private GPerson mPerson;
    private GVector<GPerson> mPersons = new GVector<GPerson>();
    private int mSpan;
}
