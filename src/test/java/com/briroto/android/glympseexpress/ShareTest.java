package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.answerConsent;
import static com.briroto.android.glympseexpress.TestApp.consentDialog;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.HistoryFromServer;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ShareTest
{
    private static final long CHOSEN = 45 * 60 * 1000;

    @Test
    public void sharingWithARecipientSendsATicketWithItsInvite()
    {
        grantPermissions();
        App.instance().getPrefsManager().put("LastDuration", CHOSEN, true);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        // The server's history arrives (empty): the busy dialog must go.
        HistoryFromServer.empty(briroto);
        idle();
        assertNull(busyDialog(activity));

        DynamicGridView recipients = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        for (int ii = 0; ii < recipients.getCount(); ii++)
        {
            Object cell = recipients.getAdapter().getItem(ii);
            if ((cell instanceof CellRecipient) && (((CellRecipient) cell).getRecipient() instanceof RecipientClipboard))
            {
                recipients.performItemClick(null, ii, ii);
            }
        }
        idle();
        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(DialogShare.class.toString());
        ((AlertDialog) share.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        assertEquals(1, tickets.length());
        assertEquals(CHOSEN, tickets.at(0).getDuration());
        GInvite invite = tickets.at(0).getInvites().at(0);
        assertEquals(9, invite.getType());
        assertEquals(activity.getString(R.string.copy_to_clipboard), invite.getName());
        assertTrue(App.instance().getBrirotoManager().isCreatingTicket());
        assertEquals(activity.getString(R.string.busy_waiting_for_invite),
            String.valueOf(shadowOf(busyDialog(activity)).getMessage()));

        // The SDK delivers the clipboard invite itself and says so: the share is done.
        tickets.at(0).eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_SENT, tickets.at(0));
        idle();
        assertFalse(App.instance().getBrirotoManager().isCreatingTicket());
        assertNull(busyDialog(activity));
    }

    @Test
    public void consentIsAskedOnFirstStartAndItsAnswerIsKept()
    {
        grantPermissions();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        assertFalse(briroto.getConsentManager().hasConsent());
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        assertFalse(briroto.getConsentManager().hasConsent());

        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertTrue(briroto.getConsentManager().hasConsent());
        assertFalse(controller.get().isFinishing());

        Robolectric.buildActivity(ActivityMain.class).setup();
        assertNull(consentDialog());
    }

    private static ProgressDialog busyDialog(ActivityMain activity)
    {
        DialogFragment busy = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(DialogBusy.class.toString());
        return (null == busy) ? null : (ProgressDialog) busy.getDialog();
    }
}
