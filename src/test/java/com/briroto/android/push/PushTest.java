package com.briroto.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.lib.GBrirotoPrivate;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /** The push server's side: a FirebaseApp of this process whose deliver() hands messages to the manifest's service. */
    private static FirebaseMessaging messaging()
    {
        FirebaseApp app;
        try
        {
            app = FirebaseApp.getInstance("pushTest");
        }
        catch (IllegalStateException e)
        {
            app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(),
                    new FirebaseOptions.Builder().setApplicationId("pushTest").build(), "pushTest");
        }
        return app.get(FirebaseMessaging.class);
    }

    private static RemoteMessage push(String from, String payload)
    {
        return new RemoteMessage(from, Collections.singletonMap("payload", payload));
    }

    @Test
    public void pushFromBrirotoSenderReachesTheSdkNotificationCenter()
    {
        // App.onCreate has started the SDK through BrirotoManager.
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        final List<Integer> codes = new ArrayList<Integer>();
        ((GBrirotoPrivate) briroto).getNotificationCenter().addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int code, Object extra)
            {
                if (65542 == type)
                {
                    codes.add(code);
                }
            }
        });

        // Another push provider's message is left alone.
        assertTrue(messaging().deliver(push("other_sender", "{\"type\":\"n_viewer\"}")));
        assertTrue(codes.isEmpty());

        assertTrue(messaging().deliver(push("YOUR_GCM_SENDER_ID", "{\"type\":\"n_viewer\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(4), codes);
    }
}
