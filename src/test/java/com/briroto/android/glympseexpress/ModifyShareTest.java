package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.lib.ExpireFromServer;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.HistoryFromServer;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ModifyShareTest
{
    private static final long HOUR = 60 * 60 * 1000;

    @Test
    public void anActiveShareIsExtendedAndThenExpiredFromItsCell()
    {
        grantPermissions();
        App.instance().getPrefsManager().put("LastDuration", 45 * 60 * 1000L, true);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        acceptConsent();
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        HistoryFromServer.empty(briroto);
        idle();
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
        clickPositive(activity, DialogShare.class);
        GTicket ticket = briroto.getHistoryManager().getTickets().at(0);
        // As in ShareTest, the SDK says the clipboard invite is sent.
        ticket.eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_SENT, ticket);
        idle();
        GridView invites = (GridView) activity.findViewById(R.id.grid_invites);
        assertEquals(1, invites.getCount());
        assertEquals(ticket, ((CellInvite) invites.getItemAtPosition(0)).getTicket());

        // Two hours sit at 5pi/4 on the dial: the ticket is asked to run two hours from now.
        invites.performItemClick(null, 0, 0);
        idle();
        touchTimer(activity, 5 * Math.PI / 4);
        clickPositive(activity, DialogModify.class);
        assertEquals(2 * HOUR, ((GTicketPrivate) ticket).getDurationRaw(), 60000);
        assertTrue(ticket.isActive());

        // Zero, "expire now", sits at angle 0: the ticket stops sharing at once (expiring) and is
        // expired when the server confirms it; the confirmation is played here, as no server is.
        invites.performItemClick(null, 0, 0);
        idle();
        touchTimer(activity, 0);
        clickPositive(activity, DialogModify.class);
        assertEquals(0, ((GTicketPrivate) ticket).getDurationRaw());
        assertFalse(ticket.isActive());
        assertTrue(ExpireFromServer.ok(briroto, ticket));
        idle();
        assertEquals(1, invites.getCount());
        assertNull(((CellInvite) invites.getItemAtPosition(0)).getTicket());
    }

    /**
     * Touches the dial of the open modify dialog on its track at the given angle (clockwise from
     * the right, as the timer reads it).
     */
    private static void touchTimer(ActivityMain activity, double angle)
    {
        DialogFragment modify = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(DialogModify.class.toString());
        GTimerExpressView timer = (GTimerExpressView) modify.getDialog().findViewById(R.id.timer);
        float cx = timer.getWidth() / 2f;
        float cy = timer.getHeight() / 2f;
        float radius = 0.4f * Math.min(timer.getWidth(), timer.getHeight());
        float x = cx + radius * (float) Math.cos(angle);
        float y = cy + radius * (float) Math.sin(angle);
        long now = SystemClock.uptimeMillis();
        timer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        timer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void clickPositive(ActivityMain activity, Class<?> tag)
    {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag.toString());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
