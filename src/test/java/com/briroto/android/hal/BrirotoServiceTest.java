package com.briroto.android.hal;

import static com.briroto.android.glympseexpress.TestApp.idle;
import static com.briroto.android.glympseexpress.TestApp.share;
import static com.briroto.android.glympseexpress.TestApp.startSynced;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GTicket;
import com.briroto.android.glympseexpress.ActivityMain;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.glympseexpress.R;
import com.briroto.android.glympseexpress.TestApp;
import com.briroto.android.lib.GBrirotoPrivate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BrirotoServiceTest
{
    /**
     * 45 minutes in milliseconds: 45 * 60 * 1000 = 2,700,000.
     */
    private static final long CHOSEN = 45 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serviceShowsTheShareAndExpiresItFromTheArrivalNotification()
    {
        // Stored before the app starts, so the share below uses this duration and the notification
        // title at 353 can be built from it.
        App.instance().getPrefsManager().put("LastDuration", CHOSEN, true);
        ActivityMain activity = startSynced();
        GBrirotoPrivate briroto = (GBrirotoPrivate) App.instance().getBrirotoManager().getBriroto();
        // The SDK asked for its service when it started; the system creates and starts it.
        ServiceController<BrirotoService> service = Robolectric.buildService(BrirotoService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        share(activity, activity.getString(R.string.copy_to_clipboard));
        idle();
        // The title is built from the full chosen duration. idle() runs due work without advancing
        // the clock.
        String remaining = app.getString(R.string.remaining_title, Helpers.formatDuration(app, CHOSEN, true));
        Notification ongoing = notification(remaining);
        assertNotNull(ongoing);
        // The ongoing flag keeps the notification up while the share runs.
        assertTrue(0 != (ongoing.flags & Notification.FLAG_ONGOING_EVENT));

        // The stand-in server gives the ticket its id; then the ticket arrives where it was going.
        GTicket ticket = briroto.getHistoryManager().getTickets().at(0);
        // The server assigns the ticket its id asynchronously, so the events below wait for it.
        waitFor(() -> null != ticket.getId());
        // Set before the arrival event, so the arrival is handled under this setting.
        briroto.getConfig().setExpireOnArrival(1);
        briroto.eventsOccurred(briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ARRIVED, ticket);
        idle();
        // Tapping the arrival notification: its PendingIntent starts the service with the expire action.
        service.withIntent(shadowOf(notification(app.getString(R.string.arrived_at_destination)).contentIntent)
            .getSavedIntent()).startCommand(0, 2);
        idle();
        // The expire action from the notification's intent ends the ticket.
        assertFalse(ticket.isActive());

        // The service stopping takes its ongoing notification down.
        service.destroy();
        // destroy() must remove the ongoing notification; a leftover one fails here.
        assertNull(notification(remaining));
    }

    /**
     * The first posted notification with this exact title, or null. A missing title compares as
     * "null".
     */
    private Notification notification(String title)
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications())
        {
            if (title.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE))))
            {
                return posted;
            }
        }
        return null;
    }
}
