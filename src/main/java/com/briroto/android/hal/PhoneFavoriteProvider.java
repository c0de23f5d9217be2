package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPhoneFavorite;
import com.briroto.android.lib.LibFactory;

import java.util.HashSet;

/**
 * The starred contacts of the device (needs READ_CONTACTS), one phone number each. The list is
 * read on a worker thread; the listener hears on the handler given to start().
 */
class PhoneFavoriteProvider implements GPhoneFavoriteProvider
{
    /**
     * Invite type of a phone number (SMS).
     */
    private static final int INVITE_TYPE_PHONE = 3;

    private final Context context;
    /**
     * These fields are guarded by this object's lock; the worker thread takes it to publish its
     * result.
     */
    private GPhoneFavoriteListener listener;
    private GHandler handler;
    private GVector<GPhoneFavorite> favorites;
    private boolean loading;

    public PhoneFavoriteProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public synchronized void start(GPhoneFavoriteListener listener, GHandler handler)
    {
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Results of a read still running are dropped.
     */
    @Override
    public synchronized void stop()
    {
        listener = null;
        handler = null;
    }

    /**
     * Reads the list again, or when not forced and it was read before, tells the listener at
     * once (still through the handler). A read already running is not started twice.
     */
    @Override
    public synchronized void refresh(boolean force)
    {
        if (!force && (null != favorites))
        {
            // Even a cached list is announced through the handler, so the listener is never called
            // from inside refresh().
            notifyReady();
            return;
        }
        // loading stays true until the worker publishes, so a forced refresh during a read gets
        // the running read's result.
        if (loading)
        {
            return;
        }
        loading = true;
        HalFactory.createThread(new Runnable()
        {
            @Override
            public void run()
            {
                GVector<GPhoneFavorite> result = load();
                synchronized (PhoneFavoriteProvider.this)
                {
                    favorites = result;
                    loading = false;
                    // stop() before this point keeps the list but tells no one; a listener set by
                    // start() meanwhile is told.
                    notifyReady();
                }
            }
        }).start();
    }

    /**
     * Null until the first read completed.
     */
    @Override
    public synchronized GArray<GPhoneFavorite> getPhoneFavorites()
    {
        return favorites;
    }

    /**
     * Callers hold this object's lock.
     */
    private void notifyReady()
    {
        // The posted runnable keeps its own reference, so a stop() after the post does not cancel
        // the call.
        final GPhoneFavoriteListener target = listener;
        if ((null == target) || (null == handler))
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                target.phoneFavoritesReady(PhoneFavoriteProvider.this);
            }
        });
    }

    /**
     * Sorted by name; a contact with several numbers gives its primary one, else the first.
     * Empty when the contacts can't be read.
     */
    private GVector<GPhoneFavorite> load()
    {
        GVector<GPhoneFavorite> result = new GVector<GPhoneFavorite>();
        HashSet<Long> seen = new HashSet<Long>();
        Cursor cursor = null;
        try
        {
            // Sorting by name, then primary number first, makes the first row of each contact the
            // number to keep.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                   ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.CommonDataKinds.Phone.STARRED + " = 1",
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC, "
                            + ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
            while ((null != cursor) && cursor.moveToNext())
            {
                String number = cursor.getString(2);
                // seen.add is false for a contact already taken. An empty number is skipped before
                // being counted, so that contact's next number can still be used.
                if (Helpers.isEmpty(number) || !seen.add(cursor.getLong(0)))
                {
                    continue;
                }
                result.addElement(LibFactory.createPhoneFavorite(cursor.getString(1), number, INVITE_TYPE_PHONE));
            }
        }
        catch (Throwable e)
        {
            // On any failure, missing permission included, the rows read so far are still
            // returned.
            Debug.ex(e, false);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        return result;
    }
}
