package com.briroto.android.debug;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.briroto.android.debug.views.ActivityOMBase;
import com.briroto.android.debug.views.ActivityOMFiles;
import com.briroto.android.debug.views.ItemInfo;
import com.briroto.android.glympseexpress.ActivityMain;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.glympseexpress.R;
import com.briroto.android.glympseexpress.RecipientClipboard;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityOMExplorerTest
{
    private FeatureFlags flags;
    private ActivityController<ActivityOMExplorer> explorer;

    /**
     * SDK 35 asks the package manager for the SDK sandbox's package when an ActivityGroup (the
     * explorer's TabActivity) starts a tab; Robolectric's can't answer, a device's can. The
     * sandbox-activity flag is off in these tests so that question is not asked.
     */
    @Before
    public void hostWithoutSdkSandbox()
    {
        // The real flags are kept so the proxy can delegate every other flag and the @After method
        // can restore them.
        flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        // A static field, so the proxy stays in place for the whole JVM until it is restored after
        // each test.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                FeatureFlags.class.getClassLoader(), new Class<?>[] { FeatureFlags.class },
                (proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
                        ? Boolean.FALSE : method.invoke(flags, args)));
    }

    @After
    public void stopExplorerAndRestoreFlags()
    {
        if (explorer != null)
        {
            // Set only once a test has opened the explorer.
            explorer.pause();
        }
        // Restored even after a failing test, so later tests see the real flags.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    @Test
    public void menuOpensExplorerWhoseTicketsTabListsASentTicket()
    {
        openExplorerFromMenu(true);

        // Index 2 of the five tabs is the tickets tab.
        ListActivity tickets = showTab(2);
        ListAdapter rows = tickets.getListAdapter();
        assertEquals(1, rows.getCount());
        ItemInfo row = (ItemInfo) rows.getItem(0);
        assertEquals("Ticket", row._title);
        // 900000 ms is the 15 minutes sent in openExplorerFromMenu; "clipboard" matches the
        // RecipientClipboard it was sent to.
        assertTrue(row._data, row._data.contains("duration:900000") && row._data.contains("clipboard"));
    }

    @Test
    public void recreatedExplorerKeepsTabAndOpenFileUntilBack()
    {
        openExplorerFromMenu(false);
        // Index 4 is the files tab; clicking its first row opens a file, after which the tab
        // handles Back itself.
        ListActivity files = showTab(4);
        shadowOf(files.getListView()).performItemClick(0);
        assertTrue(((ActivityOMBase) files).canProcessBackKey());

        // Recreation must bring back the same tab with the same file still open.
        explorer.recreate();
        idle();
        ActivityOMBase reopened = (ActivityOMBase) explorer.get().getCurrentActivity();
        assertTrue(reopened instanceof ActivityOMFiles);
        assertTrue(reopened.canProcessBackKey());

        // Back is sent as a down and up pair, as a key press sends it.
        explorer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        explorer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // One Back closes the file only; the explorer itself stays open.
        assertFalse(reopened.canProcessBackKey());
        assertFalse(explorer.get().isFinishing());
    }

    private void openExplorerFromMenu(boolean sendTicket)
    {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The user accepts the consent dialog (the busy dialog shows over it while history loads).
        acceptConsent();
        if (sendTicket)
        {
            // 15 * 60 * 1000 = 900000 ms, the duration the tickets test looks for.
            App.instance().getBrirotoManager().createTicket(15 * 60 * 1000, new RecipientClipboard());
        }
        // Lets the sign-in, history load and any ticket send finish before the menu is used.
        idle();

        shadowOf(main).clickMenuItem(R.id.action_om_explorer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOMExplorer.class.getName(), intent.getComponent().getClassName());
        explorer = Robolectric.buildActivity(ActivityOMExplorer.class, intent).setup();
    }

    private ListActivity showTab(int index)
    {
        RadioGroup tabBar = (RadioGroup) explorer.get().findViewById(com.briroto.android.debug.R.id.bottomMenu);
        // showTab's indexes depend on there being these five tabs in this order.
        assertEquals(5, tabBar.getChildCount());
        tabBar.getChildAt(index).performClick();
        idle();
        return (ListActivity) explorer.get().getCurrentActivity();
    }
}
