/*
 * Hosts the debug explorer as a tab activity whose tabs each show one view of a shared
 * GBrirotoPrivate object. onCreate resolves that object from a GBrirotoHolder class named in the
 * launch intent, then registers the five tabs, builds the bar and opens a tab. While resumed, a
 * Timer fires every five seconds and posts to a Handler, which calls update() on the current tab's
 * activity on the main thread. Back presses go first to the current tab's activity when it is an
 * ActivityOMBase that accepts them.
 */
package com.briroto.android.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.briroto.android.debug.tab.TabActivity;
import com.briroto.android.debug.views.ActivityOMBase;
import com.briroto.android.debug.views.ActivityOMFiles;
import com.briroto.android.debug.views.ActivityOMGeneral;
import com.briroto.android.debug.views.ActivityOMGroups;
import com.briroto.android.debug.views.ActivityOMTickets;
import com.briroto.android.debug.views.ActivityOMUsers;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity
 *
 */
public class ActivityOMExplorer extends TabActivity
{
    /**
     * Shared by all tab activities. It is set only in onCreate, and while it is null no tabs are
     * built.
     */
    public static GBrirotoPrivate _briroto;
    public static ActivityOMExplorer _this;

    /**
     * When the current tab accepts the back key, both its down and up events return true, so super
     * never sees that press. The tab's processBackKey runs only on the up event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        //  Handle back key here...
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // Process down key.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                // Only the first down event is checked. Auto-repeat downs have a repeat count
                // above zero, match neither branch and go to super.
                Activity current = getCurrentActivity();
                if (current instanceof ActivityOMBase) {

                    if (((ActivityOMBase)current).canProcessBackKey()) {
                        return true;
                    }
                }
            } else if(event.getAction() == KeyEvent.ACTION_UP) {

                Activity current = getCurrentActivity();
                if (current instanceof ActivityOMBase) {

                    ActivityOMBase activity = (ActivityOMBase)current;
                    // Acceptance is checked again at release, because the tab's answer may have
                    // changed since the key went down.
                    if (activity.canProcessBackKey()) {
                        activity.processBackKey();
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // The static _briroto and _this survive recreation, so a restart without extras keeps the
        // previous instance.
        _this = this;

        // A null state means a fresh start, so the retained static tab index and per-tab user data
        // from an earlier run are reset.
        if (state == null)
        {
            clearState();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // The extra must name a class that implements GBrirotoHolder and has a public
            // no-argument constructor listed first.
            String name = extras.getString(GBrirotoHolder.INTENT_PROPERTY_NAME);
            try {

                Class activity = Class.forName(name);
                Constructor constructor = activity.getConstructors()[0];
                GBrirotoHolder holder = (GBrirotoHolder)constructor.newInstance();
                _briroto = (GBrirotoPrivate)holder.getBriroto();
            } catch (Exception e) {
                // Any failure (null or unknown name, wrong type, constructor error) is logged and
                // leaves _briroto unchanged.
                Debug.ex(e, false);
            }
        }

        // If no holder resolved and no earlier object exists, the tab layout stays empty and no
        // tab is shown.
        if (_briroto != null)
        {
            for (int i = 0; i < tabs.length; i++)
            {
                addTab(   tabs[i].label,
                        new Intent(this, tabs[i].activityClass));
            }

            // Must come after every addTab call, since it builds one bar button per registered
            // entry.
            commit();

            if (state == null)
            {
                setCurrentTab(0);
            }
            else
            {
                // Reselects the tab index kept in a static field across recreation.
                restoreTabState();
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled and onResume then
     * creates a new one.
     */
    @Override
    protected void onPause()
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (timer == null)
        {
            timer = new Timer();
            // The first refresh runs at once, and later ones run every REFRESH_INTERVAL
            // milliseconds.
            timer.schedule(new RefreshTask(), 0, REFRESH_INTERVAL);
        }

        super.onResume();
    }

    public void updateActivity(Activity activity)
    {
        if (activity instanceof ActivityOMBase)
        {
            try
            {
                ((ActivityOMBase)activity).update();
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
                // Update failures are logged and shown briefly, so later refreshes still run.
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static final class TabSpec
    {
        TabSpec(String label, Class activityClass)
        {
            this.label = label;
            this.activityClass = activityClass;
        }

        private String label;
        private Class activityClass;
    }

    private class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            // TimerTask runs on the timer's background thread. Posting moves the update onto the
            // thread that built this activity's Handler.
            handler.post(refreshRunnable);
        }
    }

    private Handler handler = new Handler();

    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateActivity(getCurrentActivity());
        }
    };

    private Timer timer;

    private static final int REFRESH_INTERVAL = 5000;

    /**
     * Array order sets the tab index. Index 0 ("General") opens on a fresh start.
     */
    private TabSpec[] tabs = new TabSpec[] {
            new TabSpec("General", ActivityOMGeneral.class),
            new TabSpec("Users", ActivityOMUsers.class),
            new TabSpec("Tickets", ActivityOMTickets.class),
            new TabSpec("Groups", ActivityOMGroups.class),
            new TabSpec("Files", ActivityOMFiles.class)
    };
}
