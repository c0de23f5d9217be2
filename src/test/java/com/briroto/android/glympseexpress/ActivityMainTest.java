package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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
    @Test
    public void startsUnderAppAndShowsItsGrids()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        GridView invites = (GridView) activity.findViewById(R.id.grid_invites);
        DynamicGridView recipients = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        assertNotNull(invites);
        assertNotNull(recipients);
        assertNotNull(invites.getAdapter());
        assertNotNull(recipients.getAdapter());
        assertNotNull(App.instance().getBrirotoManager().getBriroto());
    }

    /** With no share the help header shows its words; a recipient's drag shows the remove target's. */
    @Test
    public void helpHeaderAndRemoveTargetShowTheirWords()
    {
        grantPermissions();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        acceptConsent();
        TextView help = (TextView) activity.findViewById(R.id.text_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(activity.getString(R.string.help_tap_to_share), help.getText().toString());

        // A long press on a recipient starts its drag, as the grid's listener does.
        DynamicGridView recipients = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        recipients.getOnItemLongClickListener().onItemLongClick(recipients, recipients.getChildAt(0), 0,
            recipients.getItemIdAtPosition(0));
        TextView remove = (TextView) activity.findViewById(R.id.text_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(activity.getString(R.string.remove), remove.getText().toString());
    }
}
