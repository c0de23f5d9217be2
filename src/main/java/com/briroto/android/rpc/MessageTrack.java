package com.briroto.android.rpc;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.lib.GLocationPrivate;
import com.briroto.android.lib.GTrackPrivate;

import java.util.Enumeration;

/**
 * Writes a ticket's track into the array primitive that location messages carry under "track".
 * Only the points not sent yet go out: the track's new locations (the batch LocationUpdatesMethod
 * marks, or what the last merge added), or the whole track where none are marked.
 */
class MessageTrack
{
    /**
     * One map per point, with the keys the location itself encodes (time, latitude, longitude,
     * heading).
     */
    public static void encodeTrack(GTicket ticket, GPrimitive track)
    {
        Enumeration<GLocation> points = pointsToSend(ticket);
        if (null == points)
        {
            return;
        }
        while (points.hasMoreElements())
        {
            GPrimitive point = CoreFactory.createPrimitive(2);
            ((GLocationPrivate)points.nextElement()).encode(point, 0);
            track.put(point);
        }
    }

    /**
     * Layout for 1.3 consumers, chosen here: one positional array [time, latitude, longitude] per
     * point.
     */
    public static void encodeTrackLegacy(GTicket ticket, GPrimitive track)
    {
        Enumeration<GLocation> points = pointsToSend(ticket);
        if (null == points)
        {
            return;
        }
        while (points.hasMoreElements())
        {
            GLocation location = points.nextElement();
            GPrimitive point = CoreFactory.createPrimitive(1);
            point.put(CoreFactory.createPrimitive(location.getTime()));
            point.put(CoreFactory.createPrimitive(location.getLatitude()));
            point.put(CoreFactory.createPrimitive(location.getLongitude()));
            track.put(point);
        }
    }

    private static Enumeration<GLocation> pointsToSend(GTicket ticket)
    {
        GTrack track = ticket.getTrack();
        if (null == track)
        {
            return null;
        }
        GLinkedList<GLocation> fresh = ((GTrackPrivate)track).getNewLocationsRaw();
        if ((null != fresh) && !fresh.isEmpty())
        {
            return fresh.elements();
        }
        return track.getLocations().elements();
    }
}
