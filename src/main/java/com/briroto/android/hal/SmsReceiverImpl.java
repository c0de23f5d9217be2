package com.briroto.android.hal;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import com.briroto.android.core.GCommon;
import com.briroto.android.lib.Debug;

/**
 * Reads the text messages of the device (needs READ_SMS): on start() those since the given time,
 * then each new one as the SMS store changes. The listener hears on the main thread.
 */
class SmsReceiverImpl implements GSmsReceiver, GCommon
{
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GMessageListener listener;
    private ContentObserver observer;
    private long lastTime;

    public SmsReceiverImpl(Context context)
    {
        this.context = context;
    }

    /**
     * Messages newer than since are reported oldest first, then lastMessageFound gives the time
     * of the newest. Starting a started receiver does nothing.
     */
    @Override
    public void start(long since, GMessageListener listener)
    {
        if (null != observer)
        {
            return;
        }
        this.listener = listener;
        lastTime = since;
        scan();

        observer = new ContentObserver(handler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                scan();
            }
        };
        try
        {
            context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    @Override
    public void stop()
    {
        if (null != observer)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        listener = null;
    }

    /**
     * Reports the inbox and sent messages newer than lastTime, and moves lastTime on.
     */
    private void scan()
    {
        GMessageListener target = listener;
        if (null == target)
        {
            return;
        }
        long newest = lastTime;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[] { Telephony.Sms.TYPE, Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY },
                    Telephony.Sms.DATE + " > ? AND (" + Telephony.Sms.TYPE + " = ? OR " + Telephony.Sms.TYPE + " = ?)",
                    new String[] { Long.toString(lastTime),
                                   Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX),
                                   Integer.toString(Telephony.Sms.MESSAGE_TYPE_SENT) },
                    Telephony.Sms.DATE + " ASC");
            while ((null != cursor) && cursor.moveToNext())
            {
                boolean sent = (Telephony.Sms.MESSAGE_TYPE_SENT == cursor.getInt(0));
                long time = cursor.getLong(1);
                newest = Math.max(newest, time);
                target.messageReceived(sent, time, cursor.getString(2), cursor.getString(3));
            }
        }
        catch (Throwable e)
        {
            // No permission or no SMS store on this device.
            Debug.ex(e, false);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        if (newest > lastTime)
        {
            lastTime = newest;
            target.lastMessageFound(this, newest);
        }
    }
}
