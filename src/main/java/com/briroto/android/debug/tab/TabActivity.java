/*
 * Provides a tab container that runs each tab's activity inside itself through a
 * LocalActivityManager, with a RadioGroup as the tab bar. Subclasses call addTab for each tab,
 * then commit to build the buttons, then setCurrentTab or restoreTabState to open one. Button ids
 * equal tab indices, which links bar clicks, the entry list and per-tab user data. The selected
 * index and user data are static, so they outlive a recreated activity until clearState runs.
 */
package com.briroto.android.debug.tab;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.briroto.android.debug.R;

import java.util.ArrayList;

public class TabActivity extends ActivityGroup implements RadioGroup.OnCheckedChangeListener
{
    /**
     * Extra key that addTab places on every tab intent. Its value is the tab label.
     */
    public static final String TAB_NAME = "TAB_NAME";

    //  Interface implementation
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // tabChangeEnabled is false while a tab is selected in code, so the listener does not open
        // that tab a second time. The range checks drop ids such as -1, which is passed when the
        // selection is cleared.
        if(tabChangeEnabled &&
                checkedId >= 0 && checkedId < tabEntries.size() &&
                checkedId < tabBar.getChildCount())
        {
            //  Store selected tab index
            selectedTab = checkedId;

            //  Process tab
            TabEntry activityDetails = tabEntries.get(checkedId);
            showTab(activityDetails);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, which looks up the bar and content area in this layout.
        setContentView(R.layout.tab);

        //  Get activity manager
        activityManager = getLocalActivityManager();

        //  Get layout elements
        contentLayout = (LinearLayout) findViewById(R.id.contentViewLayout);
        tabBar = (RadioGroup) findViewById(R.id.bottomMenu);

        //  Content area layout params
        contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        //  Listen to tab button clicks
        tabBar.setOnCheckedChangeListener(this);

        // Entries are filled by the subclass through addTab after this returns.
        tabEntries.clear();
    }

    public void restoreTabState()
    {
        int tabCount = tabEntries.size();
        int listChildCount = tabBar.getChildCount();
        if (selectedTab >= 0 && selectedTab < tabCount && selectedTab < listChildCount)
        {
            //  Disable tab change until the selected tab loaded
            tabChangeEnabled = false;

            //  Select tab
            tabBar.check(selectedTab);

            //  Show tab
            int taIndex = tabBar.getCheckedRadioButtonId();
            // Button ids equal indices, so the checked id picks the entry. For example,
            // selectedTab 2 checks button 2, and entry 2 is shown.
            showTab(tabEntries.get(taIndex));

            //  Enable tab change
            tabChangeEnabled = true;
        }
    }

    public void setCurrentTab(int index)
    {
        int tabCount = tabEntries.size();
        int listChildCount = tabBar.getChildCount();
        // Out-of-range indices are ignored and leave the selection unchanged.
        if (index >= 0 && index < tabCount && index < listChildCount)
        {
            selectedTab = index;

            //  Disable tab change until the selected tab loaded
            tabChangeEnabled = false;

            tabBar.check(index);
            showTab(tabEntries.get(index));

            //  Enable tab change
            tabChangeEnabled = true;
        }
    }

    /**
     * Clear retained state
     */
    protected void clearState()
    {
        // Resets only the static retained state. The tab entries and bar buttons are not touched.
        userData.clear();
        selectedTab = 0;
    }

    /**
     * Process create tab
     * @param tabEntry entry to process
     */
    private void showTab(TabEntry tabEntry)
    {
        //  Clean up content area
        activityManager.removeAllActivities();
        // Only one tab's activity lives at a time. Switching tabs destroys the previous one, so it
        // loses any state not stored with putUserData.
        contentLayout.removeAllViews();

        //  Start current tab
        Intent intent = tabEntry.intent;
        // The tab label serves as the child activity's id.
        Window w = activityManager.startActivity(tabEntry.label, intent);
        View wd = w.getDecorView();
        contentLayout.addView(wd, contentLayoutParams);

        //  Change focus to tab content
        wd.requestFocus();
    }

    /**
     * Add tab with specified label and intent to retained list
     * @param label tab label
     * @param intent intent
     */
    public void addTab(String label, Intent intent)
    {
        TabEntry supportTab = new TabEntry();
        supportTab.label = label;
        supportTab.intent = intent;
        // The extra is written onto the caller's Intent object itself.
        supportTab.intent.putExtra(TAB_NAME, label);

        tabEntries.add(supportTab);
    }

    public void commit()
    {
        //  Clean up bar
        tabBar.removeAllViews();

        if (tabEntries.size() > 0)
        {
            // The display width is split evenly. For example, 1080 px across 5 tabs gives 216 px
            // each, while 1000 px across 3 tabs gives 333 px each and leaves 1 px unused.
            int tabWidth = getWindowManager().getDefaultDisplay().getWidth() / tabEntries.size();

            //  Create tab bar buttons for each tab
            RadioGroup.LayoutParams tabLayoutParams =
                    new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.FILL_PARENT);
            tabLayoutParams.width = tabWidth;
            for (int i = 0; i < tabEntries.size(); i++)
            {
                TabEntry entry = tabEntries.get(i);

                TabBarButton button = new TabBarButton(this, entry.label, tabWidth);
                // The id equals the index, which onCheckedChanged, restoreTabState and the user
                // data keys rely on.
                button.setId(i);
                button.setGravity(Gravity.CENTER);
                tabBar.addView(button, i, tabLayoutParams);
            }
        }
    }

    @Override
    public Activity getCurrentActivity()
    {
        return activityManager.getCurrentActivity();
    }

    public Object getUserData()
    {
        // Keyed by the checked tab index. Returns null when nothing is stored for that tab.
        return userData.get(tabBar.getCheckedRadioButtonId());
    }

    public void putUserData(Object obj)
    {
        // Stores the object under the current tab index and replaces any earlier one for that tab.
        userData.append(tabBar.getCheckedRadioButtonId(), obj);
    }

    //  Tab
    private static final class TabEntry
    {
        private String label;
        private Intent intent;
    }

    //  Tabs info
    private ArrayList<TabEntry> tabEntries = new ArrayList<TabEntry>();

    //  Retained state
    private static int selectedTab = 0;
    /**
     * Static, so it survives recreation and is cleared only by clearState.
     */
    private static SparseArray<Object> userData = new SparseArray<Object>();

    //  Widgets
    private RadioGroup tabBar;

    private LinearLayout.LayoutParams contentLayoutParams;
    private LinearLayout contentLayout;
    private LocalActivityManager activityManager;

    /**
     * Gates onCheckedChanged and is switched off only during programmatic selection.
     */
    private boolean tabChangeEnabled = true;
}
