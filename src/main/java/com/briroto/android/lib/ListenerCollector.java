/*
 * Finds every event sink in the briroto object graph that has a given listener registered,
 * returning them in a fixed order. It checks the core object, then its managers and config, each
 * user with its avatar and tickets, the history tickets, the group manager, and finally each group
 * with its avatar.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/*package-local*/ class ListenerCollector
{
    /**
     * Appends the sink at most once per call, on the first listener equal to the target, and skips
     * a null sink such as a missing avatar; listener itself must be non-null.
     */
    public static void collectSinkWithListener(GVector<GEventSink> sinks, GEventSink sink, GEventListener listener)
    {
        if (null == sink)
        {
            return;
        }

        // Comparing hash codes first skips the equals call for most listeners, and equal objects
        // share a hash code, so no match is lost.
        int targetHash = listener.hashCode();
        GArray<GEventListener> listeners = sink.getListeners();
        int count = listeners.length();
        for (int i = 0; i < count; ++i)
        {
            GEventListener curr = listeners.at(i);
            if (curr.hashCode() == targetHash)
            {
                if (curr.equals(listener))
                {
                    // Found a matching listener!
                    sinks.addElement(sink);
                    return;
                }
            }
        }
    }

    /**
     * Sinks are not de-duplicated, so a ticket found both under a user and in history appears
     * twice. The result is an empty array when no sink holds the listener.
     */
    public static GArray<GEventSink> collectListenerSinks(GBrirotoPrivate briroto, GEventListener listener)
    {
        GVector<GEventSink> sinks = new GVector<GEventSink>();
        collectSinkWithListener(sinks, briroto, listener);
        collectSinkWithListener(sinks, briroto.getBatteryManager(), listener);
        collectSinkWithListener(sinks, briroto.getNetworkManager(), listener);
        collectSinkWithListener(sinks, briroto.getLocationManager(), listener);
        collectSinkWithListener(sinks, briroto.getConfig(), listener);

        // See if any user/ticket contains the target listener.
        GArray<GUser> users = briroto.getUserManager().getUsers();
        int count = users.length();
        for (int i = 0; i < count; ++i)
        {
            GUser user = users.at(i);
            collectSinkWithListener(sinks, user, listener);
            collectSinkWithListener(sinks, user.getAvatar(), listener);

            GArray<GTicket> userTickets = user.getTickets();
            for (int j = 0, countTickets = userTickets.length(); j < countTickets; ++j)
            {
                collectSinkWithListener(sinks, userTickets.at(j), listener);
            }
        }

        // See if any history ticket contains the target listener.
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        for (int i = 0, countTickets = tickets.length(); i < countTickets; ++i)
        {
            collectSinkWithListener(sinks, tickets.at(i), listener);
        }

        // See if any group contains the target listener.
        collectSinkWithListener(sinks, briroto.getGroupManager(), listener);
        GArray<GGroup> groups = briroto.getGroupManager().getGroups();
        count = groups.length();
        for (int i = 0; i < count; ++i)
        {
            GGroup group = groups.at(i);
            collectSinkWithListener(sinks, group, listener);
            collectSinkWithListener(sinks, group.getAvatar(), listener);
        }

        return sinks;
    }
}
