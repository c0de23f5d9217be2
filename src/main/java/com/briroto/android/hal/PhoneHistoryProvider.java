package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GInvitePrivate;

/**
 * Reads the device call log (needs READ_CALL_LOG). Each call becomes a phone invite whose last
 * view time is the time of the call.
 */
class PhoneHistoryProvider implements GPhoneHistoryProvider
{
    /**
     * Invite type of a phone number (SMS).
     */
    private static final int INVITE_TYPE_PHONE = 3;

    private final Context context;
    /**
     * The default lookback is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private long lookback = 24 * 60 * 60 * 1000L;

    public PhoneHistoryProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public void setLookback(long lookback)
    {
        // In milliseconds; the next getCallLog() uses it.
        this.lookback = lookback;
    }

    /**
     * The calls of the lookback, newest first. Numbers that make no invite (e.g. withheld ones)
     * are skipped; empty when the log can't be read.
     */
    @Override
    public GArray<GInvite> getCallLog()
    {
        GVector<GInvite> calls = new GVector<GInvite>();
        // A lookback larger than the current time gives a start before 1970, so every call in the
        // log matches.
        long since = System.currentTimeMillis() - lookback;
        Cursor cursor = null;
        try
        {
            // The start time is bound as a selection argument rather than pasted into the query
            // text.
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE },
                    CallLog.Calls.DATE + " >= ?",
                    new String[] { Long.toString(since) },
                    CallLog.Calls.DATE + " DESC");
            while ((null != cursor) && cursor.moveToNext())
            {
                String number = cursor.getString(0);
                if (Helpers.isEmpty(number))
                {
                    continue;
                }
                // The cached name may be null when the call log holds none for the number.
                GInvite invite = BrirotoFactory.createInvite(INVITE_TYPE_PHONE, cursor.getString(1), number);
                // The invite must also be a GInvitePrivate; otherwise the cast throws and the list
                // ends at the calls read so far.
                if (null != invite)
                {
                    ((GInvitePrivate)invite).setLastViewTime(cursor.getLong(2));
                    calls.addElement(invite);
                }
            }
        }
        catch (Throwable e)
        {
            // No permission or no call log on this device.
            Debug.ex(e, false);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        return calls;
    }
}
