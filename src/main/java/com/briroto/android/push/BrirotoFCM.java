package com.briroto.android.push;

import android.content.Context;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.NotificationListener;
import com.briroto.android.lib.GNotificationCenter;
import com.briroto.android.lib.LibFactory;
import com.google.firebase.messaging.RemoteMessage;

public class BrirotoFCM
{
    private static final String PAYLOAD_KEY = "payload";

    public static void handleMessage(Context context, RemoteMessage message)
    {
        if (null == context || null == message)
        {
            return;
        }

        // Only the "payload" data field is used; messages without it, or with it empty, are
        // dropped without error.
        String payload = message.getData().get(PAYLOAD_KEY);
        if (!Helpers.isEmpty(payload))
        {
            GBriroto instance = BrirotoService._briroto;
            // With no running Briroto instance, a throwaway notification center shows the
            // notification directly instead of routing through the SDK.
            if (null == instance)
            {
                GNotificationCenter center = LibFactory.createNotificationCenter(context, null);
                center.addListener(new NotificationListener(context, payload));
                center.handle(payload);
            }
            else
            {
                instance.handleRemoteNotification(payload);
            }
        }
    }

    public static boolean isBrirotoMessage(RemoteMessage message)
    {
        // Sender must match exactly; a null sender or null message is never a Briroto message.
        return null != message && Helpers.safeEquals(message.getFrom(), "YOUR_GCM_SENDER_ID");
    }
}
