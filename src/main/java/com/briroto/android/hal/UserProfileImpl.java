package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.briroto.android.core.GDrawable;
import com.briroto.android.lib.Debug;

import java.io.InputStream;

/**
 * The device owner's profile card ("Me" in the contacts; needs READ_CONTACTS).
 */
class UserProfileImpl implements GUserProfile
{
    private final Context context;
    private String name;
    private GDrawable avatar;

    public UserProfileImpl(Context context)
    {
        this.context = context;
    }

    /**
     * Reads the first name (the display name when the profile has no structured name) and the
     * photo. True when either was found.
     */
    @Override
    public boolean fetch()
    {
        // Cleared first, so a fetch that fails never returns values from an earlier fetch.
        name = null;
        avatar = null;
        try
        {
            ContentResolver resolver = context.getContentResolver();
            name = readGivenName(resolver);
            if (Helpers.isEmpty(name))
            {
                name = readDisplayName(resolver);
            }
            // Skipped when a name lookup throws. A photo failure keeps the name already read.
            avatar = readPhoto(resolver);
        }
        catch (Throwable e)
        {
            // No permission or no profile on this device.
            Debug.ex(e, false);
        }
        return !Helpers.isEmpty(name) || (null != avatar);
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Null when the profile has no photo.
     */
    @Override
    public GDrawable getAvatar()
    {
        return avatar;
    }

    private static String readGivenName(ContentResolver resolver)
    {
        // These are the profile's data rows. The MIMETYPE filter keeps only structured-name rows.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor cursor = resolver.query(uri,
                new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME },
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                null);
        return readFirstString(cursor);
    }

    private static String readDisplayName(ContentResolver resolver)
    {
        Cursor cursor = resolver.query(ContactsContract.Profile.CONTENT_URI,
                new String[] { ContactsContract.Profile.DISPLAY_NAME },
                null, null, null);
        return readFirstString(cursor);
    }

    /**
     * Returns the first non-empty value of column 0, or null when there is none or the cursor is
     * null. Always closes a non-null cursor.
     */
    private static String readFirstString(Cursor cursor)
    {
        if (null == cursor)
        {
            return null;
        }
        try
        {
            while (cursor.moveToNext())
            {
                String value = cursor.getString(0);
                if (!Helpers.isEmpty(value))
                {
                    return value;
                }
            }
            return null;
        }
        finally
        {
            cursor.close();
        }
    }

    private static GDrawable readPhoto(ContentResolver resolver) throws Exception
    {
        // true prefers the high-resolution photo when the profile has one. The stream is null when
        // the profile has no photo.
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContactsContract.Profile.CONTENT_URI, true);
        if (null == stream)
        {
            return null;
        }
        try
        {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // Null when the stream can't be decoded, so fetch() then reports no avatar.
            return (null != bitmap) ? HalFactory.createDrawable(bitmap) : null;
        }
        finally
        {
            stream.close();
        }
    }
}
