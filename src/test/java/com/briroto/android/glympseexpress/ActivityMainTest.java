package com.briroto.android.glympseexpress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
}
