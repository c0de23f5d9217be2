package com.briroto.android.push;

import static com.briroto.android.glympseexpress.TestApp.askServer;
import static com.briroto.android.glympseexpress.TestApp.startSynced;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.glympseexpress.TestApp;
import com.briroto.android.lib.GBrirotoPrivate;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushTest
{
    /** The push server's side: a FirebaseApp of this process whose deliver() hands messages to the manifest's service. */
    private static FirebaseMessaging messaging()
    {
        FirebaseApp app;
        try
        {
            // getInstance throws IllegalStateException when no app has that name. The first call
            // in a process creates the app, and later calls reuse it.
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
        // The SDK reads the push body as a JSON string under the "payload" key.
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
                // Only this listener type is collected. Other events the notification center
                // raises are ignored.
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
        // The listener runs from work posted to the main looper, so the looper is idled before
        // codes is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one code must arrive: the other sender's push must add nothing.
        assertEquals(Collections.singletonList(4), codes);
    }

    /**
     * Another person shares with a link: a push with its code makes the SDK fetch the invite's
     * properties from the server and report that person's ticket with its track.
     */
    @Test
    public void aPushedInviteBringsTheSharersTicketFromTheServer() throws Exception
    {
        startSynced();
        // Filled by shareByAnotherAccount: [0] is the sharer's account id and [1] its access
        // token.
        String[] sharer = new String[2];
        String code = shareByAnotherAccount(sharer);
        List<GUserTicket> opened = new ArrayList<GUserTicket>();
        App.instance().getBrirotoManager().getBriroto().addListener((source, type, event, extra) ->
        {
            // event is a bit set. Other platform events fire as well, and only those with the
            // invite-ticket bit are kept.
            if ((BrirotoEvents.LISTENER_PLATFORM == type) && (0 != (event & BrirotoEvents.PLATFORM_INVITE_TICKET)))
            {
                opened.add((GUserTicket) extra);
            }
        });

        assertTrue(messaging().deliver(push("YOUR_GCM_SENDER_ID", "{\"type\":\"n_invite\",\"code\":\"" + code + "\"}")));
        // The ticket comes only after the invite's properties are fetched from the server, so the
        // test waits instead of idling once.
        waitFor(() -> !opened.isEmpty());
        assertEquals(sharer[0], opened.get(0).getUser().getId());
        assertEquals("Ann", opened.get(0).getUser().getNickname());
        // The single fix was sent as latitude × 1e6: 47606200 / 1e6 = 47.6062.
        assertEquals(47.6062, opened.get(0).getTicket().getTrack().getLocations().getLast().getLatitude(), 1e-6);
    }

    /** The other person's phone at the server: an account named Ann shares a ticket with one fix. */
    private static String shareByAnotherAccount(String[] sharer) throws Exception
    {
        JSONObject account = askServer("POST", "account/create?api_key=express", null, null);
        sharer[0] = account.getString("id");
        // A login of its own gives the sharer a token separate from the app's account.
        sharer[1] = askServer("POST", "account/login?api_key=express&id=" + sharer[0] + "&password=" + account.getString("password")
            + "&device=other", null, null).getString("access_token");
        askServer("POST", "v2/users/self/update?name=Ann", sharer[1], null);
        String ticket = askServer("POST", "v2/users/self/create_ticket?duration=3600000", sharer[1], null).getString("id");
        // The body is one point [time, latitude × 1e6, longitude × 1e6]. A first point is read
        // from a base of 0, so these values are absolute.
        askServer("POST", "v2/tickets/append_location?since=0&ids=" + ticket, sharer[1], "[[" + System.currentTimeMillis() + ",47606200,-122332100]]");
        // With send=client the server returns the invite and leaves sending to the caller. Its id
        // is the code the push carries.
        return askServer("POST", "v2/tickets/" + ticket + "/create_invite?type=link&send=client", sharer[1], null).getString("id");
    }
}
