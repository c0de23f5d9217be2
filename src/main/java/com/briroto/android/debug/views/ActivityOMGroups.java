/*
 * Lists every group from the shared group manager as a row titled "Group", whose text is the
 * output of DebugFormatter.group.
 */
package com.briroto.android.debug.views;

import com.briroto.android.api.GGroup;
import com.briroto.android.core.GArray;
import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.lib.DebugFormatter;
import com.briroto.android.lib.GGroupPrivate;

public class ActivityOMGroups extends ActivityOMListBase
{
    public void update() throws Exception
    {
        items.clear();
        try
        {
            GArray<GGroup> groups = ActivityOMExplorer._briroto.getGroupManager().getGroups();
            // A null group array leaves the list empty.
            if (null != groups)
            {
                for (int i = 0; i < groups.length(); ++i)
                {
                    final ItemInfo item = new ItemInfo();
                    item._title = "Group";
                    // Each group is cast to GGroupPrivate, so a group of another type throws and
                    // stops the rebuild.
                    item._data = DebugFormatter.group((GGroupPrivate) groups.at(i), ActivityOMExplorer._briroto);
                    items.add(item);
                }
            }
        }
        finally
        {
            // Runs even on failure, so the rows added before the error are shown.
            adapter.notifyDataSetChanged();
        }
    }
}
