package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.busyDialog;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ActivityMainTest
{
    /**
     * The first start creates an account at the server and signs in once the user consents; the
     * busy dialog stays until the first history sync is done.
     */
    @Test
    public void startsSignsInAndEndsTheBusyDialogOnTheFirstSync()
    {
        // Guards the @Config: the rest of the test calls App.instance(), which needs the
        // application to be an App.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        grantPermissions();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        GridView invites = (GridView) activity.findViewById(R.id.grid_invites);
        DynamicGridView recipients = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        // Both adapters are set during setup, before the user consents.
        assertNotNull(invites.getAdapter());
        assertNotNull(recipients.getAdapter());

        acceptConsent();
        // Right after consent the busy dialog shows the history-wait message.
        assertEquals(activity.getString(R.string.busy_waiting_for_history),
            String.valueOf(shadowOf(busyDialog(activity)).getMessage()));
        GBrirotoPrivate briroto = (GBrirotoPrivate) App.instance().getBrirotoManager().getBriroto();
        // Sign-in results are checked only once the first sync is done.
        waitFor(() -> App.instance().getBrirotoManager().isSyncedWithServer());
        assertFalse(Helpers.isEmpty(briroto.getUserManager().getSelf().getId()));
        assertNotNull(briroto.getServerPost().getAccessToken());
        // The busy dialog is gone once the first sync has finished.
        assertNull(busyDialog(activity));
    }

    /** With no share the help header shows its words; a recipient's drag shows the remove target's. */
    @Test
    public void helpHeaderAndRemoveTargetShowTheirWords()
    {
        grantPermissions();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        acceptConsent();
        TextView help = (TextView) activity.findViewById(R.id.text_help);
        // Checked after consent, with nothing shared yet.
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(activity.getString(R.string.help_tap_to_share), help.getText().toString());

        // A long press on a recipient starts its drag, as the grid's listener does.
        DynamicGridView recipients = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        recipients.getOnItemLongClickListener().onItemLongClick(recipients, recipients.getChildAt(0), 0,
            recipients.getItemIdAtPosition(0));
        TextView remove = (TextView) activity.findViewById(R.id.text_remove);
        // Visible only because the drag above started.
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(activity.getString(R.string.remove), remove.getText().toString());
    }
}
