/*
 * Builds the column lists, content URIs, selections and sort orders used to query phone, email and
 * postal contact data by reading ContactsContract constants through reflection. All four
 * projections share one column order, so each INDEX_ constant means the same thing in every list:
 * id, display name, given name, family name, type, label, then the number or address. Callers run
 * loadContactsSchema before reading the static fields. Any field it has not yet assigned stays
 * null.
 */
package com.briroto.android.hal;

import android.net.Uri;

import com.briroto.android.lib.Debug;

abstract class ContactsProjection {
    /**
     * The positions run 0 to 6, each one more than the one before, matching the seven entries of
     * every projection built below.
     */
    public final static int INDEX_ZERO = 0;
    public final static int INDEX_ONE = INDEX_ZERO + 1;
    public final static int INDEX_TWO = INDEX_ONE + 1;
    public final static int INDEX_THREE = INDEX_TWO + 1;
    public final static int INDEX_FOUR = INDEX_THREE + 1;
    public final static int INDEX_FIVE = INDEX_FOUR + 1;
    public final static int INDEX_SIX = INDEX_FIVE + 1;

    public static String[] phoneProjection;
    public static String[] emailProjection;
    public static String[] emailProjectionAlias;
    public static String[] postalProjection;
    public static String[] phoneLookupProjection;

	public static Uri phoneContentUri;
	public static Uri emailContentUri;
	public static Uri postalContentUri;
	public static Uri phoneFilterUri;
    public static Uri emailLookupUri;

	public static String phoneSortOrder;
	public static String phoneFilterSelection;
	public static String emailFilterSelection;
	public static String emailSortOrder;
	public static String phoneLookupSortOrder;
	public static String postalFilterSelection;
	public static String postalSortOrder;

    public static void loadContactsSchema() {
        // Already loaded.
        if (postalSortOrder != null) {
            return;
        }

        try {
            // Read the column constants from ContactsContract through reflection.
            Class<?> contacts = Class.forName("android.provider.ContactsContract$Contacts");
            Class<?> nameData = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
            Class<?> phoneData = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
            Class<?> emailData = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
            Class<?> postalData = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredPostal");
            Class<?> phoneLookup = Class.forName("android.provider.ContactsContract$PhoneLookup");

            // The display name comes from Contacts and the given and family names come from
            // StructuredName; all three are reused at positions 1 to 3 of every projection.
            String contactDisplayName = (String) contacts.getField("DISPLAY_NAME").get(null);
            String contactDataName = (String) nameData.getField("GIVEN_NAME").get(null);
            String contactLastName = (String) nameData.getField("FAMILY_NAME").get(null);
            String contactDataId = (String) phoneData.getField("CONTACT_ID").get(null);
            String contactType = (String) phoneData.getField("TYPE").get(null);
            String contactLabel = (String) phoneData.getField("LABEL").get(null);
            String contactAddress = (String) phoneData.getField("NUMBER").get(null);

            // The lookup projection takes its id from _ID, while the phone, email and postal
            // projections take theirs from CONTACT_ID.
            String phoneLookupId = (String) phoneLookup.getField("_ID").get(null);
            String phoneLookupType = (String) phoneLookup.getField("TYPE").get(null);
            String phoneLookupLabel = (String) phoneLookup.getField("LABEL").get(null);
            String phoneLookupAddress = (String) phoneLookup.getField("NUMBER").get(null);

            String emailContactId = (String) emailData.getField("CONTACT_ID").get(null);
            String emailContactType = (String) emailData.getField("TYPE").get(null);
            String emailContactLabel = (String) emailData.getField("LABEL").get(null);
            String emailContactAddress = (String) emailData.getField("ADDRESS").get(null);

            String postalContactId = (String) postalData.getField("CONTACT_ID").get(null);
            String postalType = (String) postalData.getField("TYPE").get(null);
            String postalLabel = (String) postalData.getField("LABEL").get(null);
            String postalAddress = (String) postalData.getField("FORMATTED_ADDRESS").get(null);

            phoneProjection = new String[] {
                    contactDataId,
                    contactDisplayName,
                    contactDataName,
                    contactLastName,
                    contactType,
                    contactLabel,
                    contactAddress
            };

            phoneLookupProjection = new String[] {
                    phoneLookupId,
                    contactDisplayName,
                    contactDataName,
                    contactLastName,
                    phoneLookupType,
                    phoneLookupLabel,
                    phoneLookupAddress
            };


            emailProjection = new String[] {
                    emailContactId,
                    contactDisplayName,
                    contactDataName,
                    contactLastName,
                    emailContactType,
                    emailContactLabel,
                    emailContactAddress
            };

            // Both names point at the same array, so a change to one element shows through either
            // field.
            emailProjectionAlias = emailProjection;

            postalProjection = new String[] {
                    postalContactId,
                    contactDisplayName,
                    contactDataName,
                    contactLastName,
                    postalType,
                    postalLabel,
                    postalAddress
            };

            // The URIs are read after the projections, so a failure from here on leaves the
            // projections set while the sort orders stay null.
            phoneContentUri = (Uri) phoneData.getField("CONTENT_URI").get(null);
            emailContentUri = (Uri) emailData.getField("CONTENT_URI").get(null);
            postalContentUri = (Uri) postalData.getField("CONTENT_URI").get(null);
            phoneFilterUri = (Uri) phoneLookup.getField("CONTENT_FILTER_URI").get(null);

            emailLookupUri = (Uri) emailData.getField("CONTENT_LOOKUP_URI").get(null);

            // This gives an order of the form "<id column> ASC", sorting rows by ascending contact
            // id.
            phoneSortOrder = contactDataId + " ASC";

            // Position 6 is the address column. Wrapping both sides in LOWER makes the match
            // ignore case, and the query must bind exactly one selection argument for the "?".
            emailFilterSelection = "LOWER(" + emailProjection[INDEX_SIX] + ") == LOWER(?)";
            emailSortOrder = emailProjection[INDEX_ZERO] + " ASC";

            postalFilterSelection = "LOWER(" + postalProjection[INDEX_SIX] + ") == LOWER(?)";
            postalSortOrder = postalProjection[INDEX_ZERO] + " ASC";
        }
        // ContactsContract is not available.
        catch (Throwable t) {
            // Catching Throwable covers a missing class, a missing field or a failed cast. It logs
            // at level 3 and leaves postalSortOrder null.
            Debug.log(3, "ContactsContract class not found.  Reverting back to just using older Contacts class.");
        }
    }
}
