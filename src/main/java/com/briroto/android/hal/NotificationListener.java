package com.briroto.android.hal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.R;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GUserMessage;

import java.util.List;

/**
 * Shows the tray notifications for a push that arrives while no library instance runs. It listens
 * to a throwaway notification center: a received invite, or a user message asking for a visible
 * tray notification, is posted as a notification that opens the app. The push payload, when
 * given, rides along in the launch intent's "payload" extra so the app can process it once
 * started.
 */
public class NotificationListener implements GEventListener
{
    /**
     * The event type notification centers raise for handled push messages.
     */
    private static final int NOTIFICATION_CENTER_EVENTS = 65542;
    /**
     * Bits of the event code. When both are set only the invite is shown.
     */
    private static final int INVITE_RECEIVED = 0x1;
    private static final int USER_MESSAGE = 0x8;

    private static final String NOTIFICATION_ACTION = "com.briroto.android.NOTIFICATION";
    private static final String CHANNEL_ID = "briroto_message_channel";
    private static final String EXTRA_PAYLOAD = "payload";
    private static final String EXTRA_INVITE_CODE = "INVITE_CODE";

    // Ids and request codes of the notifications posted here; chosen apart from the ones the
    // running notification provider numbers from 1.
    private static final int INVITE_NOTIFICATION_ID = 0x7f10;
    private static final int USER_MESSAGE_NOTIFICATION_ID = 0x7f11;

    private final Context context;
    private final String payload;

    public NotificationListener(Context context)
    {
        this(context, null);
    }

    public NotificationListener(Context context, String payload)
    {
        // The application context keeps no activity alive through this listener.
        this.context = context.getApplicationContext();
        this.payload = payload;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        if (NOTIFICATION_CENTER_EVENTS != type)
        {
            return;
        }
        try
        {
            // The bit alone is not enough: extra must also be of the type the branch casts to, or
            // nothing is shown.
            if ((0 != (INVITE_RECEIVED & code)) && (extra instanceof String))
            {
                showInvite((String)extra);
            }
            else if ((0 != (USER_MESSAGE & code)) && (extra instanceof GUserMessage))
            {
                showUserMessage((GUserMessage)extra);
            }
        }
        catch (Throwable t)
        {
            // Logged without a report; the exception never propagates back to the caller of
            // eventsOccurred.
            Debug.ex(t, false);
        }
    }

    private void showInvite(String inviteCode)
    {
        Intent intent = createLaunchIntent();
        if (null == intent)
        {
            return;
        }
        intent.putExtra(EXTRA_INVITE_CODE, inviteCode);
        // Every invite uses the same id, so a newer one replaces the notification of an older one.
        post(INVITE_NOTIFICATION_ID, context.getString(R.string.briroto_was_received),
            context.getString(R.string.click_to_view), intent);
    }

    /**
     * Only messages named "visible_tray_notification" are shown, with their "content" text.
     */
    private void showUserMessage(GUserMessage message)
    {
        GDataRow row = message.getMessage();
        GPrimitive data = (null != row) ? row.getValue() : null;
        if ((null == data) || !Helpers.safeEquals(data.getString("name"), "visible_tray_notification"))
        {
            return;
        }
        String content = data.getString("content");
        if (Helpers.isEmpty(content))
        {
            return;
        }
        Intent intent = createLaunchIntent();
        if (null == intent)
        {
            return;
        }
        // The title is the app name; a newer message replaces the notification of an older one,
        // since they share an id.
        post(USER_MESSAGE_NOTIFICATION_ID, Platform.getAppName(context), content, intent);
    }

    private void post(int id, String title, String text, Intent intent)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == manager)
        {
            return;
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels exist only from Android O on; the channel is created once and reused.
            if (null == manager.getNotificationChannel(CHANNEL_ID))
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Briroto message",
                    NotificationManager.IMPORTANCE_HIGH));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        // The id doubles as request code, so invite and message intents stay apart.
        // FLAG_UPDATE_CURRENT gives an existing one the new extras, and FLAG_IMMUTABLE makes the
        // required mutability choice explicit.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.notification_received)
               .setContentTitle(title)
               .setContentText(text)
               .setStyle(new Notification.BigTextStyle().bigText(text))
               .setContentIntent(pending)
               .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    /**
     * The app's activity for the notification action when it declares one, its launcher activity
     * otherwise; null when it has neither.
     */
    private Intent createLaunchIntent()
    {
        Intent intent = null;
        Intent query = new Intent(NOTIFICATION_ACTION);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(query, 0);
        // When several activities declare the action, the first one the package manager returns is
        // used.
        if ((null != matches) && !matches.isEmpty())
        {
            intent = new Intent();
            intent.setClassName(matches.get(0).activityInfo.packageName, matches.get(0).activityInfo.name);
        }
        else
        {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (null == intent)
        {
            return null;
        }
        // Starting an activity from a non-activity context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // payload is fixed per listener, so it rides on every notification this listener posts.
        if (null != payload)
        {
            intent.putExtra(EXTRA_PAYLOAD, payload);
        }
        return intent;
    }
}
