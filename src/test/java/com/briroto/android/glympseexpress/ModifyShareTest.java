package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.idle;
import static com.briroto.android.glympseexpress.TestApp.share;
import static com.briroto.android.glympseexpress.TestApp.startSynced;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under TestApp, which the startSynced() and share() helpers are used with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ModifyShareTest
{
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Test
    public void anActiveShareIsExtendedAndThenExpiredFromItsCell()
    {
        // Presets the share's duration: 45 * 60 * 1000L = 2,700,000 ms, stored as a long.
        App.instance().getPrefsManager().put("LastDuration", 45 * 60 * 1000L, true);
        ActivityMain activity = startSynced();
        share(activity, activity.getString(R.string.copy_to_clipboard));
        waitFor(() -> !App.instance().getBrirotoManager().isCreatingTicket());
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        GTicket ticket = briroto.getHistoryManager().getTickets().at(0);
        GridView invites = (GridView) activity.findViewById(R.id.grid_invites);
        assertEquals(1, invites.getCount());
        assertEquals(ticket, ((CellInvite) invites.getItemAtPosition(0)).getTicket());

        // Two hours sit at 5pi/4 on the dial: the ticket is asked to run two hours from now, and
        // the stand-in's answer says so.
        invites.performItemClick(null, 0, 0);
        idle();
        // 5π/4 is 225°. Because screen y grows downward, the touch lands on the upper left of the
        // track.
        touchTimer(activity, 5 * Math.PI / 4);
        int[] changes = { 0 };
        // The listener is added after the touch and before the click, so it counts only duration
        // changes caused by this modify.
        ticket.addListener((b, type, code, extra) -> changes[0] += (0 != (code & BrirotoEvents.TICKET_DURATION_CHANGED)) ? 1 : 0);
        clickPositive(activity, DialogModify.class);
        // Once when asked, once when the stand-in answers
        waitFor(() -> 2 == changes[0]);
        // A 60,000 ms delta allows up to one minute between the server's answer and this check.
        assertEquals(2 * HOUR, ticket.getExpireTime() - briroto.getTime(), 60000);
        assertTrue(ticket.isActive());

        // Zero, "expire now", sits at angle 0: the ticket is expired when the stand-in confirms
        // it, which removes it from its cell.
        invites.performItemClick(null, 0, 0);
        idle();
        touchTimer(activity, 0);
        clickPositive(activity, DialogModify.class);
        // The cell stays (the count is still 1), but its ticket becomes null once the expiry is
        // confirmed.
        waitFor(() -> null == ((CellInvite) invites.getItemAtPosition(0)).getTicket());
        assertFalse(ticket.isActive());
        assertEquals(1, invites.getCount());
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
        // Meant to land on the track: for a 500×400 view the touch is 0.4 × 400 = 160 px from the
        // centre. If the track's radius changes, this factor must follow it.
        float radius = 0.4f * Math.min(timer.getWidth(), timer.getHeight());
        float x = cx + radius * (float) Math.cos(angle);
        float y = cy + radius * (float) Math.sin(angle);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same time and place make a tap, not a drag.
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
