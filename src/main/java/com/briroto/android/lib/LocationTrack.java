/*
 * Keeps a time-ordered track of locations, with a cached total distance, a source code and a
 * separate list of the locations last merged in. add() accepts only fixes no older than the newest
 * accepted one, trim() drops aged fixes from the front, and calculateDistance() sums the legs
 * between neighbours. encode() and decode() move the list to and from a locs array of per-location
 * primitives. merge() feeds another track's fixes through add().
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class LocationTrack implements GTrackPrivate
{
    public static final int SOURCE_DEFAULT      = 0;

    private GLinkedList<GLocation> locations;
    private long                   lastTime;
    private int                    source;
    private int                    distance;
    /**
     * Stays null until setNewLocations or merge assigns it.
     */
    private GLinkedList<GLocation> newLocations;

    public LocationTrack()
    {
        this.source = SOURCE_DEFAULT;
        this.locations = new GLinkedList<GLocation>();
        this.lastTime = 0L;
        this.distance = 0;
    }

    public LocationTrack(int source)
    {
        this.source = source;
        this.locations = new GLinkedList<GLocation>();
        this.lastTime = 0L;
        this.distance = 0;
    }

    @Override
    public int getDistance()
    {
        return distance;
    }

    @Override
    public void setDistance(int distance)
    {
        this.distance = distance;
    }

    @Override
    public void setLocations(GLinkedList<GLocation> value)
    {
        locations = value;
    }

    @Override
    public void setNewLocations(GLinkedList<GLocation> value)
    {
        newLocations = value;
    }

    @Override
    public void setSource(int source)
    {
        this.source = source;
    }

    /**
     * Appends without the time check and without moving lastTime.
     */
    @Override
    public void addCore(final GLocation location)
    {
        locations.addLast(location);
    }

    @Override
    public boolean add(final GLocation location, long maxAge)
    {
        // A non-positive maxAge rejects every location; otherwise maxAge plays no further part
        // here.
        if (maxAge <= 0)
        {
            return false;
        }

        //  Reject locations older than the last one added.
        final long time = location.getTime();
        // Equal times pass, so the track only needs to be non-decreasing in time.
        if (time < lastTime) {
            return false;
        }
        lastTime = time;
        locations.addLast(location);

        return true;
    }

    @Override
    public boolean trim(long currentTime, boolean all, long maxAge) {
        boolean changed = false;
        // With all set the limit is 0, so every fix with a non-negative age goes, while a fix
        // stamped after currentTime gets age -1 and halts trimming. Example: with currentTime
        // 10000 and maxAge 5000, a fix at 4000 has age 6000 and is removed, and one at 6000 has
        // age 4000 and stops the loop. Stopping at the first young fix relies on the oldest fixes
        // being at the front.
        final long mxa = all ? 0 : maxAge;
        while (!locations.isEmpty())
        {
            final GLocation location = locations.getFirst();
            long time = location.getTime();
            long age = (currentTime >= time) ? (currentTime - time) : -1L;
            if (age < mxa)
            {
                break;
            }
            locations.removeFirst();
            changed = true;
        }
        return changed;
    }

    @Override
    public void calculateDistance()
    {
        final int locCount = locations.size();
        // With fewer than two fixes, distance keeps its previous value. Legs are summed as a float
        // and truncated, so 10.6 plus 20.7 gives 31.
        if (locCount >= 2)
        {
            float distance = 0;
            final Enumeration<GLocation> enumer = locations.elements();

            GLocation location1 = enumer.nextElement();
            while (enumer.hasMoreElements())
            {
                final GLocation location2 = enumer.nextElement();
                distance += location2.distanceTo(location1);
                location1 = location2;
            }

            this.distance = (int) distance;
        }
    }

    /**
     * Returns the internal list itself, as getLocationsRaw does.
     */
    public GList<GLocation> getLocations()
    {
        return locations;
    }

    public GLinkedList<GLocation> getLocationsRaw()
    {
        return locations;
    }

    public int getSource()
    {
        return source;
    }

    public int length()
    {
        return locations.size();
    }

    public GList<GLocation> getNewLocations()
    {
        return newLocations;
    }

    public GLinkedList<GLocation> getNewLocationsRaw()
    {
        return newLocations;
    }

    public void encode(GPrimitive map, int flags)
    {
        GPrimitive array = new Primitive(1);
        for (Enumeration<GLocation> e = locations.elements(); e.hasMoreElements();)
        {
            GLocationPrivate location = (GLocationPrivate)e.nextElement();
            GPrimitive prim = new Primitive(2);
            location.encode(prim, flags);
            array.put(prim);
        }
        map.put(Helpers.staticString("locs"), array);
    }

    public void decode(GPrimitive map)
    {
        GPrimitive array = map.get(Helpers.staticString("locs"));
        // A missing locs entry leaves the list unchanged. Decoded fixes are appended after any
        // already present and do not update lastTime.
        if (array != null)
        {
            int size = array.size();
            for (int i = 0; i < size; i++)
            {
                GPrimitive prim = array.get(i);
                GPersistable location = new Location();
                location.decode(prim);
                locations.addLast((GLocation)location);
            }
        }
    }

    @Override
    public void merge(GTrack other, long maxAge)
    {
        // newLocations refers to the other track's own list. Each fix still passes the time check
        // in add(), so fixes older than lastTime are skipped.
        newLocations = ((LocationTrack)other).locations;
        for (Enumeration<GLocation> e = newLocations.elements(); e.hasMoreElements();)
        {
            add(e.nextElement(), maxAge);
        }
    }
}
