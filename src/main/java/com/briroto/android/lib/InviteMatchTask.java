package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Job that matches invites to people on each process pass and assigns the matches in onComplete,
 * handled on the handler thread.
 */
class InviteMatchTask extends BaseJob implements GPeopleHolder {
    public static final long POLL_INTERVAL_MS = 10L;

    public InviteMatchTask(GBrirotoPrivate briroto, GArray<GInvite> invites, GEvent event) {
        mBriroto = briroto;
        mInvites = invites;
        mCompleteEvent = event;
    }

    @Override
    public void setPeople(GVector<GPerson> people) {
        mPeople = people;
    }

    @Override
    public void onComplete() {
        // Nothing is assigned if the job was aborted or briroto has stopped, so invites are left
        // untouched.
        if (mBriroto.isStarted() && !aborted) {
            // Create all synthetic people and/-or users for the invites.
            int inviteCount = mInvites.length();
            for (int i = 0; i < inviteCount; ++i) {
                GInvitePrivate invite = (GInvitePrivate)mInvites.at(i);
                int type = invite.getType();
                // Type 11 invites get a synthetic application person and type 1 invites a user
                // taken from the user cache; people matched during processing are assigned after
                // these.
                if (11 == type) {
                    GApplicationsManagerPrivate controller = (GApplicationsManagerPrivate) mBriroto.getApplicationsManager();
                    GPerson applicationPerson = controller.createApplicationPerson(invite);
                    invite.setPerson(applicationPerson);
                } else if (1 == type) {
                    GUserManagerPrivate controller = (GUserManagerPrivate) mBriroto.getUserManager();
                    GUserPrivate realUser = controller.extractFromCache(invite.getAddress(), true);
                    UserItem userItem = new UserItem(realUser);
                    invite.setPerson(userItem);
                }
            }

            // Now associate all matched people found so far with their invites as well.
            if (null != mMatchedInvites) {
                // Assign the person associated with each invite.
                int matchCount = mMatchedInvites.length();
                for (int i = 0; i < matchCount; ++i) {
                    GInvitePrivate invite = (GInvitePrivate)mMatchedInvites.at(i);
                    // mMatchedInvites and mMatchedPeople are filled in pairs, so index i of one
                    // belongs with index i of the other.
                    invite.setPerson(mMatchedPeople.at(i));
                }
            }

            // If there's a complete event, send it here.
            if (null != mCompleteEvent) {
                mCompleteEvent.send(mBriroto);
            }
        }
    }

    @Override
    public void onProcess() {
        // During each process(), try to match invites to people.
        matchInvitesToPeople();

        // Now wait until next poll to try again.
        Concurrent.sleep(POLL_INTERVAL_MS);
    }

    @Override
    public boolean useHandler() {
        return true;
    }

    /**
     * Only the first inviteCount entries are searched, so the caller must pass the current size of
     * mUnmatchedInvites.
     */
    private GInvite findInviteForContact(GContact contact, int inviteCount, int inviteType) {
        GInvite result = null;

        // See if there is an unmatched invite with the contact's address.
        String address = contact.getAddress();
        for (int j = 0; j < inviteCount; ++j) {
            // Check for a matching invite.
            GInvite invite = mUnmatchedInvites.at(j);
            boolean typesMatch = (invite.getType() == inviteType);
            boolean addressesMatch = Helpers.safeEquals(address, invite.getAddress());
            if (typesMatch && addressesMatch) {
                result = invite;
                break;
            }
        }

        return result;
    }

    private void matchInvitesToPeople() {
        // Find all unmatched invites. This is dynamically updated whenever an invite is matched.
        int inviteCount = mInvites.length();
        mUnmatchedInvites = new GVector<GInvite>(inviteCount);
        for (int i = 0; i < inviteCount; ++i) {
            GInvitePrivate invite = (GInvitePrivate)mInvites.at(i);
            int type = invite.getType();
            // Already matched invites are skipped, so a later pass only handles what is still
            // open.
            if (null != invite.getPerson() || (3 != type && 2 != type)) {
                // Skip invites that have already been matched to people or aren't of type 2 or 3.
                continue;
            } else {
                // Add the invite.
                mUnmatchedInvites.addElement(invite);
            }
        }

        // If there are no unmatched invites, there's nothing to do.
        inviteCount = mUnmatchedInvites.size();
        if (0 == inviteCount) {
            return;
        }

        // Create the arrays for matched invites and people, which will be associated when done.
        mMatchedInvites = new GVector<GInvite>(inviteCount);
        mMatchedPeople = new GVector<GPerson>(inviteCount);

        // Look for matches. We need to look at all people anyway, so attempt to match multiple invites at once.
        int personCount = mPeople.size();
        for (int i = 0; i < personCount && !aborted; ++i) {
            // Get the person.
            GPerson person = mPeople.elementAt(i);

            GArray<GContact> contacts = person.getContacts();
            int contactCount = contacts.length();
            for (int j = 0; j < contactCount; ++j) {
                // Get the contact.
                GContact contact = contacts.at(j);

                // Check for a matching invite: contact type 1 matches invite type 3, contact type 2 matches invite type 2.
                GInvite foundInvite = null;
                int contactType = contact.getType();
                if (1 == contactType) {
                    // inviteCount has to be refreshed after every removal, otherwise
                    // findInviteForContact would index past the end of the shrunken vector.
                    foundInvite = findInviteForContact(contact, inviteCount, 3);
                } else if (2 == contactType) {
                    foundInvite = findInviteForContact(contact, inviteCount, 2);
                }

                // If there was a found invite, associate it with the person.
                if (null != foundInvite) {
                    // Remove the invite from the list of unmatched invites.
                    mUnmatchedInvites.removeElement(foundInvite);

                    // Add the invite to the list of matched invites, add the person to the list of matched people.
                    mMatchedInvites.addElement(foundInvite);
                    mMatchedPeople.addElement(person);

                    // No more processing of this person needed, once the invite has been found.
                    break;
                }
            }

            // Stop matching if all invites have been matched.
            inviteCount = mUnmatchedInvites.size();
            if (0 == inviteCount) {
                break;
            }
        }
    }

    private GBrirotoPrivate mBriroto;
    private GEvent mCompleteEvent;
    private GArray<GInvite> mInvites;
    private GVector<GPerson> mPeople;
    private GVector<GInvite> mUnmatchedInvites;
    private GVector<GInvite> mMatchedInvites;
    private GVector<GPerson> mMatchedPeople;
}
