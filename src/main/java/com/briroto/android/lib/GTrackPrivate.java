package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.hal.GLinkedList;

/**
 * Internal, persistable side of a track, holding a full location list and a separate list of new
 * locations.
 */
public interface GTrackPrivate extends GTrack, GPersistable
{
    int getDistance();
    void setDistance(int distance);
    void setLocations(GLinkedList<GLocation> value);
    void setNewLocations(GLinkedList<GLocation> value);
    void setSource(int source);
    void addCore(GLocation location);
    /**
     * add, trim and merge each take maxAge from the caller.
     */
    boolean add(GLocation location, long maxAge);
    boolean trim(long currentTime, boolean all, long maxAge);
    /**
     * Distance is an int, either recomputed here or set directly.
     */
    void calculateDistance();
    void merge(GTrack other, long maxAge);
    GLinkedList<GLocation> getLocationsRaw();
    GLinkedList<GLocation> getNewLocationsRaw();
    int getSource();
}
