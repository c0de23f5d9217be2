/*
 * Gathers fields from a parsed application URL into a pending destination, recipient list,
 * duration and message, and then turns them into a ticket. parseField is called once per field,
 * and an index groups the fields that belong to one recipient, whose entry getRecipient creates on
 * demand. Then finish runs: it turns a geo destination into a place on the ticket and each
 * recipient into an invite, creates the ticket when first needed, and resets the destination and
 * recipients. Duration and message are only stored here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;

/**
 * Utility class for parsing application URLs.
 *
 */
public class UrlParserDepr implements GCommon
{
    /**
     * Null until the first recipient field arrives; finish sets it back to null.
     */
    protected GVector<ParsedRecipient> recipients;
    /**
     * Created by finish only when a destination or invite needs one.
     */
    protected GTicketPrivate           ticket;
    protected String                   destType;
    protected String                   destAddress;
    protected String                   destName;
    protected String                   message;
    /**
     * Milliseconds, converted from whichever dur_* field came last.
     */
    protected long                     duration;

    protected static class ParsedRecipient implements GCommon
    {
        public String type;
        public String address;
        public String name;
        /**
         * Groups rec_* fields given with the same index and sets the order of invites in finish.
         */
        public int index;
    }

    private static class IndexedRecipient extends ParsedRecipient
    {
        public IndexedRecipient(int index)
        {
            this.index = index;
        }

        public static class IndexComparator implements RecipientComparator
        {
            public int compare(ParsedRecipient r1, ParsedRecipient r2)
            {
                // Orders recipients by ascending index.
                return (r1.index - r2.index);
            }
        }
    }

    private interface RecipientComparator extends Comparator<ParsedRecipient>
    {

    }

    protected void finish()
    {
        // only handle the destination if one of its fields was set

        if (destType != null || destAddress != null || destName != null)
        {
            // A missing type counts as geo; any other type is logged and the destination is
            // ignored.
            if (!Helpers.isEmpty(destType) && !destType.equalsIgnoreCase("geo"))
            {
                Debug.log(4, "[UrlParser] Unknown destination type: " + destType);
            }
            else if (!Helpers.isEmpty(destAddress))
            {
                // create a place object
				double lat = Double.NaN, lon = Double.NaN;
                // The parentheses are stripped so that "(12.5,-3.25)" splits into "12.5" and
                // "-3.25"; any other number of parts leaves both coordinates NaN.
                GVector<String> parsed = Helpers.split(destAddress.replace("(", "").replace(")", ""), ",");
                if (2 == parsed.length())
                {
                    lat = Helpers.toDouble(parsed.elementAt(0));
                    lon = Helpers.toDouble(parsed.elementAt(1));
                }

                GPlacePrivate place = (GPlacePrivate)BrirotoFactory.createPlace(lat, lon, null);
                // The place decides whether the coordinates form a location; if not, the address
                // is logged as invalid.
                if (place.hasLocation())
                {
                    if (destName == null)
                    {
                        // Without a given name, the coordinates themselves, formatted to 5 places
                        // and joined by a comma, become the name.
                        destName = Helpers.toString(lat, 5) + ", " + Helpers.toString(lon, 5);
                    }

                    place.setName(destName);

                    // create a ticket if one does not exist and set the destination

                    if (ticket == null)
                    {
                        ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
                    }

                    ticket.modify(-1, null, place);
                }
                else
                {
                    Debug.log(4, "[UrlParser] Destination has invalid address: " + destAddress);
                }
            }
            else
            {
                Debug.log(4, "[UrlParser] Destination has no address");
            }

            // reset the destination

            destType = null;
            destAddress = null;
            destName = null;
        }

        // create invites for the parsed recipients

        if (recipients != null)
        {
            // Sorting by index makes invites follow index order rather than field order: fields
            // for index 2 seen before index 1 still yield the invite for 1 first.
            recipients.sort(new IndexedRecipient.IndexComparator());

            int length = recipients.length();
            for (int ii = 0; ii < length; ++ii)
            {
                ParsedRecipient pr = recipients.elementAt(ii);

                // Type 0 is used when no recipient type was given; an unrecognised type skips that
                // recipient through continue.
                int type = 0;
                if (!Helpers.isEmpty(pr.type))
                {
            	    if (pr.type.equalsIgnoreCase("email"))
            	    {
    	           	    type = 2;
    			    }
					else if (pr.type.equalsIgnoreCase("sms"))
					{
                   	    type = 3;
                    }
					else if (pr.type.equalsIgnoreCase("twitter"))
					{
						type = 4;
					}
					else if (pr.type.equalsIgnoreCase("facebook"))
					{
						type = 5;
					}
					else if (pr.type.equalsIgnoreCase("evernote"))
					{
						type = 10;
					}
					else if (pr.type.equalsIgnoreCase("share"))
					{
						type = 8;
					}
					else if (pr.type.equalsIgnoreCase("clipboard"))
					{
						type = 9;
					}
					else if (pr.type.equalsIgnoreCase("link"))
					{
						type = 6;
					}
					else if (pr.type.equalsIgnoreCase("group"))
					{
						type = 7;
					}
					else if (pr.type.equalsIgnoreCase("account"))
					{
						type = 1;
					}
					else
					{
						Debug.log(4, "[UrlParser] ParsedRecipient has unknown type: " + pr.type);
						continue;
					}
                }

   		        // Email, sms, share, group and account recipients need an address; any of them
   		        // without one is logged and skipped.
   		        if ((2 == type || 3 == type || 8 == type || 7 == type || 1 == type) && Helpers.isEmpty(pr.address))
				{
					Debug.log(4, "[UrlParser] ParsedRecipient has no address");
                }
                else
                {
                    if (5 == type || 4 == type)
                    {
                        // Twitter and facebook invites are created without a name or address.
                        pr.address = null;
                        pr.name = null;
                    }
                    GInvite invite = BrirotoFactory.createInvite(type, pr.name, pr.address);

                    // create a ticket if one does not exist and add the invite

                    if (ticket == null)
                    {
                        ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
                    }

                    ticket.addInvite(invite);
                }
            }

            // Cleared so that a second finish does not add the same invites again.
            recipients = null;
        }
    }

    /**
     * Field names match case-insensitively, and the index is used only by rec_* fields. Returns
     * false for an unknown name so the caller can handle it.
     */
    protected boolean parseField(String field, int index, String value)
    {
        if (field.equalsIgnoreCase("rec_type"))
        {
            getRecipient(index).type = value;
            return true;
        }
		else if (field.equalsIgnoreCase("rec_addr"))
        {
            getRecipient(index).address = value;
            return true;
        }
		else if (field.equalsIgnoreCase("rec_name"))
        {
            getRecipient(index).name = value;
            return true;
        }
		else if (field.equalsIgnoreCase("dur_secs"))
        {
            // Each unit is scaled to milliseconds; "5" given as dur_mins becomes 300000. A later
            // dur_* field overwrites an earlier one.
            duration = Helpers.toLong(value) * 1000;
            return true;
        }
		else if (field.equalsIgnoreCase("dur_mins"))
        {
            duration = Helpers.toLong(value) * 60 * 1000;
            return true;
        }
		else if (field.equalsIgnoreCase("dur_hrs"))
        {
            duration = Helpers.toLong(value) * 60 * 60 * 1000;
            return true;
        }
		else if (field.equalsIgnoreCase("dest_type"))
        {
            destType = value;
            return true;
        }
		else if (field.equalsIgnoreCase("dest_addr"))
        {
            destAddress = value;
            return true;
        }
		else if (field.equalsIgnoreCase("dest_name"))
        {
            destName = value;
            return true;
        }
		else if (field.equalsIgnoreCase("msg_text"))
        {
            message = value;
            return true;
        }

        // not a recognized field

        return false;
    }

    /**
     * Obtains the existing recipient if it is present or creates one if not. 
     */
    private ParsedRecipient getRecipient(int index)
    {
        // check that we have a recipient list already

        if (recipients == null)
        {
            recipients = new GVector<ParsedRecipient>();
        }

        // see if the recipient has been put in yet

        int length = recipients.length();
        // Linear search; the first recipient with this index is returned, so fields that share an
        // index fill one entry.
        for (int ii = 0; ii < length; ++ii)
        {
            ParsedRecipient rec = recipients.elementAt(ii);
            if (rec.index == index)
            {
                return rec;
            }
        }

        // the recipient has not been put in yet

        ParsedRecipient rec = new IndexedRecipient(index);
        // New recipients go to the end; finish puts them in index order later.
        recipients.addElement(rec);
        return rec;
    }
}
