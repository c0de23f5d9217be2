package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Class to store and manage recent invite addresses. Relies on SettingsStore
 * to store recipients.
 */
class RecipientStore implements GRecipientsManager
{
    /**
     * Set only by start() and cleared by stop(); this class does not read it otherwise.
     */
    private GBrirotoPrivate               briroto;
    /**
     * Stays null until first use; every public accessor calls load() lazily, except bumpRecipient,
     * which assumes it is already loaded.
     */
    private GVector<GInvite>              recipients;
    private SettingsStore           storage;

/*- Constructor ------------------------------------------------------------------------------*/

    public RecipientStore()
    {
        //  Init data members
        storage = new SettingsStore();
    }

/*- Private Operations -----------------------------------------------------------------------*/

    private void load()
    {
        //  Create the invites vector
        recipients = new GVector<GInvite>();

        //  Get the storage container with all persistent information
        GPrimitive container = storage.load();
        // A missing store still leaves an empty, non-null vector, so callers never see null after
        // load().
        if (container == null)
        {
            //  Storage couldn't be loaded, return empty state
            return;
        }

        //  We got the container, clear out the existing list (shouldn't have any)
        recipients.removeAllElements();

        //  Get the recipients
        GPrimitive recs = container.get(Helpers.staticString("recs"));
        if (recs!=null)
        {
            //  Loop through the invites, adding to the recipient list
            int count = recs.size();
            for (int ii=0; ii<count; ++ii)
            {
                //  Get the next container
                GPrimitive item = recs.get(ii);

                //  Create a new invite object
                InviteImpl invite = new InviteImpl();
                // Entries whose decoded type is 0 are dropped, the same rule addRecipient uses to
                // reject input.
                invite.decode(item);

                //  Check for validity before adding
                if (invite.getType() != 0)
                {
                    //  Add to the vector
                    recipients.addElement(invite);
                }
            }
        }
    }

    /**
     * Persists the list in its current order, most recent first, so the saved order is the display
     * order.
     */
    private void save()
    {
        //  Create a storage container
        GPrimitive container = new Primitive(2);
        int limit = recipients.length();
        // Only the first 128 entries are written; extra in-memory entries are lost on the next
        // load.
        if (limit>128)
        {
            limit = 128;
        }

        //  Create a recips container and write all invites to it
        GPrimitive recs = new Primitive(1);
        for (int ii=0; ii<limit; ii++)
        {
            //  Get the next recipient
            GInvitePrivate invite = (GInvitePrivate) recipients.elementAt(ii);

            //  Encode to the storage
            GPrimitive rec = new Primitive(2);
            invite.encode(rec, 0);
            recs.put(rec);
        }
        container.put(Helpers.staticString("recs"), recs);

        //  Save the current state to storage
        storage.save(container);
    }

/*- Public Operations ------------------------------------------------------------------------*/

    @Override
    public void addRecipient(GInvite invite)
    {
        //  Check for valid invite
        if (invite == null || invite.getType() == 0)
        {
            return;
        }

        // Load before bumping so duplicates are detected against the persisted list, not an empty
        // one.
        if (recipients == null)
        {
            //  Load the existing recipients
            load();
        }

        //  Bump the recipient if they already exist
        if (bumpRecipient(invite) == true)
        {
            //  The entry already existed and was moved to the top, return
            return;
        }

        //  Create a clone of the provided invite and add it to the top of the list
        recipients.insertElementAt(invite.clone(), 0);
        // The clone is stored, so later changes to the caller's invite do not alter the saved
        // entry.
        save();
    }

    /**
     * Returns true when a matching entry exists, whether or not it had to move; callers use that
     * to skip inserting a duplicate.
     */
    public boolean bumpRecipient(GInvite invite)
    {
        //  Check to see if no invite was provided
        if (invite == null)
        {
            return false;
        }

        //  Check to see if the recipient already exists, if so, move it to the top
        int count = recipients.length();
        // Matching uses isEqual, not reference identity, so a fresh invite for the same contact
        // still counts as existing.
        for (int ii=0; ii<count; ++ii)
        {
            //  Get the next recipient and check if it matches
            GInvite entry = (GInvite) recipients.elementAt(ii);
            if (entry.isEqual(invite) == true)
            {
                // only move it if it is not already at the top
                if( ii != 0 )
                {
                    //  Move it to the top of the list
                    recipients.removeElementAt(ii);
                    recipients.insertElementAt(entry, 0);
                    save();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public GArray<GInvite> getRecipients()
    {
        // The live vector is returned, so callers see later additions and removals.
        if (recipients == null)
        {
            //  Load the existing recipients
            load();
        }

        return recipients;
    }

    @Override
    public boolean hasRecipient(GInvite invite)
    {
        //  If no invite was provided, return false
        if (invite == null)
        {
            return false;
        }

        if (recipients == null)
        {
            //  Load the existing recipients
            load();
        }

        //  Check if the recipient is already in the recipients list
        int count = recipients.length();
        for (int ii=0; ii<count; ++ii)
        {
            //  Get the next entry and check to see if they match
            GInvite entry = (GInvite) recipients.elementAt(ii);
            if (entry.isEqual(invite) == true)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void removeRecipient(int index)
    {
        // Negative indexes are not rejected here; only indexes past the end are ignored.
        if (recipients == null)
        {
            //  Load the existing recipients
            load();
        }

        //  Check for a valid index
        if (index >= recipients.length())
        {
            return;
        }

        //  Remove the recipient
        recipients.removeElementAt(index);
        save();
    }

/*- Public Overrides: GModule ----------------------------------------------------------------*/

    @Override
    public void start(GBriroto briroto_)
    {
        //  Hang onto instance of the GBriroto engine
        briroto = (GBrirotoPrivate)briroto_;

        //  Start up storage
        storage.start(briroto, null, Helpers.staticString("recipients_v2"));
    }

    @Override
    public void stop()
    {
        //  Stop the storage engine
        storage.stop();

        //  Forget briroto instance
        briroto = null;
    }

    
/*- Public Operations ------------------------------------------------------------------------*/

    @Override
    public GArray<GInvite> getRecipients(String filter)
    {
        if (recipients == null)
        {
            //  Load the existing recipients
            load();
        }

        //  Check to see if a filter was provided, if not return everything
        if (Helpers.isEmpty(filter))
        {
            return recipients;
        }

        //  Convert the string to lowercase
        filter = filter.toLowerCase();

        //  Create a vector to hold all filtered results
        GVector<GInvite> filtered = new GVector<GInvite>();

        //  Loop through all invites to apply the filter
        int total = recipients.length();
        for (int ii=0; ii<total; ++ii)
        {
            GInvite invite = recipients.elementAt(ii);

            //  Check to see if the name or address matches
            String name = invite.getName();
            // Case-insensitive substring match on the name first; a name hit skips the address
            // check so no invite is added twice.
            if (!Helpers.isEmpty(name) && (-1 != name.toLowerCase().indexOf(filter)))
            {
                filtered.addElement(invite);
                continue;
            }

            String address = invite.getAddress();
            if (!Helpers.isEmpty(address) && (-1 != address.toLowerCase().indexOf(filter)))
            {
                filtered.addElement(invite);
                continue;
            }
        }

        return filtered;
    }
}
