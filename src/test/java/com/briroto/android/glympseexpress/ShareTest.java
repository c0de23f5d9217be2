package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.answerConsent;
import static com.briroto.android.glympseexpress.TestApp.busyDialog;
import static com.briroto.android.glympseexpress.TestApp.consentDialog;
import static com.briroto.android.glympseexpress.TestApp.fromServer;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static com.briroto.android.glympseexpress.TestApp.handles;
import static com.briroto.android.glympseexpress.TestApp.share;
import static com.briroto.android.glympseexpress.TestApp.startSynced;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/**
 * Runs under TestApp, which the startSynced() and share() helpers are used with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ShareTest
{
    /**
     * 45 * 60 * 1000 = 2,700,000 ms. This fits in an int, so the cast in createTicket keeps the
     * value.
     */
    private static final long CHOSEN = 45 * 60 * 1000;

    @Test
    public void sharingWithTheClipboardLeavesTheInviteUrlThere()
    {
        // Presets the duration that the share must use, as checked below.
        App.instance().getPrefsManager().put("LastDuration", CHOSEN, true);
        ActivityMain activity = startSynced();
        assertNull(busyDialog(activity));

        share(activity, activity.getString(R.string.copy_to_clipboard));
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        // The ticket is in the history as soon as the share starts, before the server answers.
        assertEquals(1, tickets.length());
        assertEquals(CHOSEN, tickets.at(0).getDuration());

        // The stand-in gives the ticket its id and the invite its code and URL; the SDK copies the
        // URL to the clipboard, and the share is done.
        waitFor(() -> !App.instance().getBrirotoManager().isCreatingTicket());
        GInvite invite = tickets.at(0).getInvites().at(0);
        assertEquals(9, invite.getType());
        assertTrue(invite.getUrl().startsWith("https://127.0.0.1:8080/"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getText() returns a CharSequence, so it is turned into a String to compare.
        assertEquals(invite.getUrl(), String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertNull(busyDialog(activity));
    }

    /**
     * Share invites (an app's, an e-mail contact's) are created by the server and sent by the app:
     * the recipient's app gets the invite's URL, and the server then holds the invite as sent.
     */
    @Test
    public void shareInvitesGoOutThroughTheRecipientsApp() throws Exception
    {
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.whatsapp", "WhatsApp");
        ActivityMain activity = startSynced();
        share(activity, "WhatsApp");
        // Index 0 is the last ticket in the history.
        GInvite invite = sentInvite(0);
        // Skips intents started earlier, such as the one for Dexter's permission activity.
        Intent intent = nextStarted(Intent.ACTION_SEND);
        assertEquals("com.whatsapp", intent.getComponent().getPackageName());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(invite.getUrl()));
        waitFor(() -> "sent".equals(statusAtServer(invite.getCode())));

        // Creates the e-mail ticket directly through the manager, without a cell.
        App.instance().getBrirotoManager().createTicket((int) CHOSEN, new RecipientContact(null, 2, "Bo", "bo@example.com", null));
        GInvite mail = sentInvite(1);
        intent = nextStarted(Intent.ACTION_SENDTO);
        // In the mailto data the '@' is encoded as %40, and the body is the invite URL encoded
        // with Uri.encode.
        assertTrue(intent.getDataString().startsWith("mailto:bo%40example.com?body=" + android.net.Uri.encode(mail.getUrl())));
        waitFor(() -> "sent".equals(statusAtServer(mail.getCode())));
    }

    /** A start whose history holds a ticket with its invite completes its first sync and shows it. */
    @Test
    public void aHistoryWithAnInviteIsSyncedAndShown()
    {
        ActivityMain activity = startSynced();
        share(activity, activity.getString(R.string.copy_to_clipboard));
        waitFor(() -> !App.instance().getBrirotoManager().isCreatingTicket());
        String id = App.instance().getBrirotoManager().getBriroto().getHistoryManager().getTickets().at(0).getId();

        // The app starts again, signed in as the same account: its history comes from the server.
        activity.finish();
        // The manager is stopped, so the new activity starts it again from the stored account and
        // syncs the history from the server.
        App.instance().getBrirotoManager().stop();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> App.instance().getBrirotoManager().isSyncedWithServer());
        GridView invites = (GridView) activity.findViewById(R.id.grid_invites);
        // Lets the grid's adapter take in the synced history before it is read.
        TestApp.idle();
        assertEquals(id, ((CellInvite) invites.getItemAtPosition(0)).getTicket().getId());
    }

    @Test
    public void consentIsAskedOnFirstStartAndItsAnswerIsKept()
    {
        grantPermissions();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        assertFalse(briroto.getConsentManager().hasConsent());
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        // A negative answer finishes the activity and leaves consent unset.
        assertTrue(controller.get().isFinishing());
        assertFalse(briroto.getConsentManager().hasConsent());

        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertTrue(briroto.getConsentManager().hasConsent());
        assertFalse(controller.get().isFinishing());

        Robolectric.buildActivity(ActivityMain.class).setup();
        // The answer is kept, so a third start asks nothing.
        assertNull(consentDialog());
    }

    /** The invite of the ticket at this index, once its share is done. */
    private static GInvite sentInvite(int index)
    {
        waitFor(() -> !App.instance().getBrirotoManager().isCreatingTicket());
        GArray<GTicket> tickets = App.instance().getBrirotoManager().getBriroto().getHistoryManager().getTickets();
        // Index counts back from the end of the history: 0 is the last ticket.
        return tickets.at(tickets.length() - 1 - index).getInvites().at(0);
    }

    private static Intent nextStarted(String action)
    {
        Intent intent;
        do
        {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        while (!action.equals(intent.getAction()));
        return intent;
    }

    /** The invite's status as the stand-in server lists it to the account that sent it. */
    private static String statusAtServer(String code)
    {
        // since=0 asks for every invite the account has sent.
        JSONArray invites = fromServer("users/self/invites?since=0").optJSONArray("invites");
        for (int ii = 0; ii < invites.length(); ii++)
        {
            if (code.equals(invites.optJSONObject(ii).optString("id")))
            {
                return invites.optJSONObject(ii).optString("status");
            }
        }
        // Null while the server does not list the invite yet; waitFor keeps polling.
        return null;
    }
}
