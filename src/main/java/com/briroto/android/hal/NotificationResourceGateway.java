/*
 * Maps an index to a notification drawable resource id from a fixed table of 14 icons; string
 * lookups are not supported.
 */
package com.briroto.android.hal;

import com.briroto.android.api.R;

class NotificationResourceGateway implements GResourceGateway
{
    private static final int[] NOTIFICATION_ICONS = new int[] {
            R.drawable.notification_00,
            R.drawable.notification_01,
            R.drawable.notification_02,
            R.drawable.notification_03,
            R.drawable.notification_04,
            R.drawable.notification_05,
            R.drawable.notification_06,
            R.drawable.notification_07,
            R.drawable.notification_08,
            R.drawable.notification_09,
            R.drawable.notification_arrived,
            R.drawable.notification_low_battery,
            R.drawable.notification_received,
            R.drawable.notification_warning
    };

    @Override
    public int getString(int index)
    {
        // Notification resource gateway doesn't return any strings
        return -1;
    }

    @Override
    public int getDrawable(int index)
    {
        // There is no range check, so an index outside 0 to 13 throws
        // ArrayIndexOutOfBoundsException. For example, index 10 returns notification_arrived.
        int id = NOTIFICATION_ICONS[index];
        return id;
    }
}
