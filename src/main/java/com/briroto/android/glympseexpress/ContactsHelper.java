/*
 * Reads the device contacts through the app's ContentResolver and turns rows into RecipientContact
 * objects. The static initializer builds two projections at class load, keeping only columns whose
 * API level is at or below the running SDK. createRecipient and getOwner read a single row, while
 * getFavorites collects ranked phone and then email contacts up to a cap. Each row-to-recipient
 * path calls getContactPhoto, which tries five photo sources in order, and the getCursor helpers
 * turn missing columns or read errors into -1 or null instead of throwing.
 */
package com.briroto.android.glympseexpress;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LibFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

// ContactsHelper provides access to the phone's contact database
public abstract class ContactsHelper
{
    /**
     * One ranked contact from getFavorites, with the raw ranking columns read for it. Each int or
     * long is -1 when its column was absent; for example, below API 18 times_used and
     * last_time_used are left out of the projection.
     */
    public static class TopContact
    {
        public RecipientContact _recipientContact;
        public int _type;
        public int _starred;
        public int _timesContacted;
        public long _lastTimeContacted;
        public int _timesUsed;
        public long _lastTimeUsed;
    }

    // ColumnInfo describes a column of the contact database and the API level it needs
    private static class ColumnInfo
    {
        private ColumnInfo(int apiLevel, String columnName)
        {
            _apiLevel = apiLevel;
            _columnName = columnName;
        }
        private int _apiLevel;
        private String _columnName;
    }

    /**
     * Projection for single-recipient queries; an entry is dropped on devices below its API level.
     */
    private static final ColumnInfo[] _contactColumnInfos =
    {
        new ColumnInfo(5, "contact_id"),
        new ColumnInfo(5, "data1"),
        new ColumnInfo(5, "display_name"),
        new ColumnInfo(11, "photo_thumb_uri"),
        new ColumnInfo(11, "photo_uri"),
        new ColumnInfo(14, "photo_file_id")
    };
    private static String[] _contactColumns;

    /**
     * Extra columns for favorites queries; they are appended after the contact columns, so the
     * ranking and filter columns sit alongside data1 and the photo columns.
     */
    private static final ColumnInfo[] _searchColumnInfos =
    {
        new ColumnInfo(1, "_id"),
        new ColumnInfo(5, "data2"),
        new ColumnInfo(5, "starred"),
        new ColumnInfo(5, "send_to_voicemail"),
        new ColumnInfo(5, "times_contacted"),
        new ColumnInfo(5, "last_time_contacted"),
        new ColumnInfo(18, "times_used"),
        new ColumnInfo(18, "last_time_used")
    };
    private static String[] _searchColumns;

    static
    {
        // One list is reused for both arrays, so _searchColumns starts with every contact column.
        // On API 14 to 17 that gives 6 contact columns and 12 search columns; on API 18 and above
        // the two usage columns make it 14.
        LinkedList<String> columns = new LinkedList<String>();

        // set up _contactColumns
        for (ColumnInfo columnInfo : _contactColumnInfos)
        {
            if (Build.VERSION.SDK_INT >= columnInfo._apiLevel)
            {
                columns.add(columnInfo._columnName);
            }
        }
        // The array is copied out before the search columns are appended, so _contactColumns holds
        // only the contact columns.
        _contactColumns = columns.toArray(new String[columns.size()]);

        // set up _searchColumns; it also includes the contact columns
        for (ColumnInfo columnInfo : _searchColumnInfos)
        {
            if (Build.VERSION.SDK_INT >= columnInfo._apiLevel)
            {
                columns.add(columnInfo._columnName);
            }
        }
        _searchColumns = columns.toArray(new String[columns.size()]);
    }

    /**
     * Queries the given URI and builds a recipient from the first row only. It returns null when
     * the query yields no cursor or no rows, when requireNumber is set and data1 is empty, or when
     * anything throws, which is logged; the cursor is closed in every case.
     */
    public static RecipientContact createRecipient(Uri uri, boolean requireNumber)
    {
        RecipientContact ret = null;
        Cursor cursor = null;

        try
        {
            cursor = App.instance().getContentResolver().query(uri, _contactColumns, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    final String number = getCursorString(cursor, "data1");

                    if (!requireNumber || !Helpers.isEmpty(number))
                    {
                        // The URI passed in is kept as the recipient's identity, and the photo is
                        // read from the same cursor row.
                        ret = new RecipientContact
                            (
                                uri,
                                LibFactory.guessInviteType(number),
                                getCursorString(cursor, "display_name"),
                                number,
                                getContactPhoto(cursor)
                            );
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Tries the sources in a fixed order: the thumbnail URI, the contact's photo stream, the
     * contact's photo subpath, the full photo URI, and the display photo by file id. It returns
     * the first one that decodes with positive width and height, and null if none does or if
     * something outside the loop throws.
     */
    public static BitmapDrawable getContactPhoto(Cursor cursor)
    {
        try
        {
            ContentResolver resolver = App.instance().getContentResolver();

            // try each photo source in turn until one yields a usable image
            for (int i = 1; i <= 5; i++)
            {
                InputStream is = null;
                if (1 == i) is = getContactPhotoInternal1(resolver, cursor);
                if (2 == i) is = getContactPhotoInternal2(resolver, cursor);
                if (3 == i) is = getContactPhotoInternal3(resolver, cursor);
                if (4 == i) is = getContactPhotoInternal4(resolver, cursor);
                if (5 == i) is = getContactPhotoInternal5(resolver, cursor);

                // A source with no column or an empty value, or one that fails to open, returns
                // null and is skipped.
                if (null != is)
                {
                    BufferedInputStream bis = new BufferedInputStream(is);
                    BitmapDrawable bitmapDrawable = null;
                    try
                    {
                        bitmapDrawable = new BitmapDrawable(App.instance().getResources(), bis);
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }

                    // Streams are closed after decoding and before the size check; a failure to
                    // close is only logged.
                    try
                    {
                        is.close();
                        bis.close();
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }

                    // A drawable with zero width or height counts as a failure and falls through
                    // to the next source.
                    if (bitmapDrawable != null && bitmapDrawable.getIntrinsicWidth() > 0 && bitmapDrawable.getIntrinsicHeight() > 0)
                    {
                        return bitmapDrawable;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
        return null;
    }

    /**
     * Source 1 opens the photo_thumb_uri value; that column exists only from API 11, so on older
     * devices the index is negative and this returns null.
     */
    private static InputStream getContactPhotoInternal1(ContentResolver resolver, Cursor cursor)
    {
        int index = cursor.getColumnIndex("photo_thumb_uri"); // a string that points to the thumbnail
        if (index >= 0)
        {
            String uriString = cursor.getString(index);
            if (!Helpers.isEmpty(uriString))
            {
                InputStream is = null;
                try
                {
                    is = resolver.openInputStream(Uri.parse(uriString));
                }
                catch (Throwable e)
                {
                    // Open failures are logged and null is returned, so getContactPhoto moves on
                    // to the next source.
                    Debug.log(1, e.toString());
                }
                return is;
            }
        }
        return null;
    }

    /**
     * Source 2 builds the contact URI from contact_id and lets ContactsContract open its photo
     * stream.
     */
    private static InputStream getContactPhotoInternal2(ContentResolver resolver, Cursor cursor)
    {
        int index = cursor.getColumnIndex("contact_id");
        if (index >= 0 && !cursor.isNull(index))
        {
            int contactId = cursor.getInt(index);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream is = null;
            try
            {
                is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
            }
            catch (Throwable e)
            {
                Debug.log(1, e.toString());
            }
            return is;
        }
        return null;
    }

    /**
     * Source 3 opens the photo subpath under the contact URI directly through the resolver.
     */
    private static InputStream getContactPhotoInternal3(ContentResolver resolver, Cursor cursor)
    {
        int index = cursor.getColumnIndex("contact_id");
        if (index >= 0 && !cursor.isNull(index))
        {
            int contactId = cursor.getInt(index);

            Uri urlPart1 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri uri = Uri.withAppendedPath(urlPart1, "photo");

            InputStream is = null;
            try
            {
                is = resolver.openInputStream(uri);
            }
            catch (Throwable e)
            {
                Debug.log(1, e.toString());
            }
            return is;
        }
        return null;
    }

    /**
     * Source 4 opens the full-size photo_uri, which is also present only from API 11.
     */
    private static InputStream getContactPhotoInternal4(ContentResolver resolver, Cursor cursor)
    {
        int index = cursor.getColumnIndex("photo_uri");
        if (index >= 0)
        {
            String uriString = cursor.getString(index);
            if (!Helpers.isEmpty(uriString))
            {
                InputStream is = null;
                try
                {
                    is = resolver.openInputStream(Uri.parse(uriString));
                }
                catch (Throwable e)
                {
                    Debug.log(1, e.toString());
                }
                return is;
            }
        }
        return null;
    }

    /**
     * Source 5 appends the photo_file_id value, present from API 14, to the display photo URI; the
     * local variable holds that file id, not a contact id.
     */
    private static InputStream getContactPhotoInternal5(ContentResolver resolver, Cursor cursor)
    {
        int index = cursor.getColumnIndex("photo_file_id");
        if (index >= 0 && !cursor.isNull(index))
        {
            int contactId = cursor.getInt(index);

            Uri uri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, contactId);

            InputStream is = null;
            try
            {
                is = resolver.openInputStream(uri);
            }
            catch (Throwable e)
            {
                Debug.log(1, e.toString());
            }
            return is;
        }
        return null;
    }

    // getCursorInt returns -1 if the columnName is invalid
    public static int getCursorInt(Cursor cursor, String columnName)
    {
        // Read errors are swallowed too, so -1 also comes back for an unreadable value, and a
        // stored -1 cannot be told apart from a missing column.
        try
        {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0)
            {
                return cursor.getInt(index);
            }
        }
        catch (Throwable t)
        {
        }

        return -1;
    }

    // getCursorLong returns -1 if the columnName is invalid
    public static long getCursorLong(Cursor cursor, String columnName)
    {
        // As in getCursorInt, an exception also yields -1.
        try
        {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0)
            {
                return cursor.getLong(index);
            }
        }
        catch (Throwable t)
        {
        }
        return -1;
    }

    // getCursorString returns null if the columnName is invalid, empty string, or if the string is actually null
    public static String getCursorString(Cursor cursor, String columnName)
    {
        // Any exception also yields null.
        try
        {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0)
            {
                String str = cursor.getString(index);
                if (!Helpers.isEmpty(str))
                {
                    return str;
                }
            }
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    /**
     * Fills phone contacts first and only then email contacts, so emails get only the slots phones
     * leave. With a cap of 5 and 3 matching phone rows, at most 2 email rows are added; a cap of 0
     * or less returns an empty list.
     */
    public static List<TopContact> getFavorites(int numTopContacts)
    {
        List<TopContact> topContacts = new LinkedList<TopContact>();
        getFavorites(topContacts, false, numTopContacts);
        getFavorites(topContacts, true, numTopContacts);
        return topContacts;
    }

    private static void getFavorites(List<TopContact> topContacts, boolean email, int numTopContacts)
    {
        // Makes the email pass do nothing when the phone pass has already reached the cap.
        if (topContacts.size() >= numTopContacts)
            return;

        // Keeps contacts that are starred or have been contacted or used, and never those routed
        // to voicemail.
        String selection = "(starred=1 OR times_contacted>0 OR times_used>0) AND send_to_voicemail!=1";
        // Phone rows are further limited to four data2 values; email rows have no such filter.
        if (!email)
        {
            // only certain phone number types
            selection = selection + " AND (data2=2 OR data2=17 OR data2=9 OR data2=20)";
        }

        Cursor cursor = null;

        try
        {
            Uri uri = null;
            if (email)
            {
                uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            }
            else
            {
                uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            }

            // Starred contacts come first, then the most contacted and the most used, so taking
            // rows in order keeps the highest ranked.
            String sortOrder = "starred DESC, times_contacted DESC, last_time_contacted DESC, times_used DESC, last_time_used DESC";
            cursor = App.instance().getContentResolver().query(uri, _searchColumns, selection, null, sortOrder);
            if (cursor != null)
            {
                // Expected invite type: 2 for email and 3 for phone, compared with the guess made
                // from each row's data1.
                int type = 2;
                if (!email)
                {
                    type = 3;
                }

                // Stops at the end of the cursor or as soon as the shared list reaches the cap,
                // whichever comes first.
                for (boolean cont = cursor.moveToFirst(); cont && topContacts.size() < numTopContacts; cont = cursor.moveToNext())
                {
                    final String number = getCursorString(cursor, "data1");
                    // Rows whose data1 guesses to a different type are skipped and use none of the
                    // cap.
                    if (LibFactory.guessInviteType(number) == type)
                    {
                        TopContact topContact = new TopContact();
                        // The recipient URI points at this data row by its _id, not at the contact
                        // as a whole.
                        Uri url = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(getCursorLong(cursor, "_id")));
                        topContact._recipientContact = new RecipientContact(url, type, getCursorString(cursor, "display_name"), number, getContactPhoto(cursor));
                        topContact._type = getCursorInt(cursor, "data2");
                        topContact._starred = getCursorInt(cursor, "starred");
                        topContact._timesContacted = getCursorInt(cursor, "times_contacted");
                        topContact._lastTimeContacted = getCursorLong(cursor, "last_time_contacted");
                        topContact._timesUsed = getCursorInt(cursor, "times_used");
                        topContact._lastTimeUsed = getCursorLong(cursor, "last_time_used");
                        topContacts.add(topContact);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // An exception ends this pass but leaves the rows already added in the list.
            Debug.ex(e, false);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Reads the device owner's profile without requiring a number; any failure yields null.
     */
    @SuppressWarnings("unused")
    public static RecipientContact getOwner()
    {
        RecipientContact ret = null;
        try
        {
            ret = createRecipient(ContactsContract.Profile.CONTENT_URI, false);
        }
        catch (Throwable t)
        {
        }
        return ret;
    }
}
