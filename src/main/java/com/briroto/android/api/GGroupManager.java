/*
 * Groups are looked up, validated and created here, along with tracking control; startTracking and
 * stopTracking return an int per group, the bulk start and stop calls return nothing, and
 * stopTrackingAll takes a force flag.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * Tracks the user's groups. Its events are the GROUPS_* bits in BrirotoEvents.
 */
public interface GGroupManager extends GEventSink
{
    boolean isSynced();
    GArray<GGroup> getGroups();
    GGroup findGroupByGroupId(String id);
    boolean isValidGroup(String code);
    GGroup viewGroup(String code);
    GGroup createGroup(String name);

    boolean anyActive();
    boolean anyActiveTracked();

    Enumeration<GGroup> getTracking();
    boolean isTracking(GGroup group);

    int startTracking(GGroup group);
    void startTrackingAll();

    int stopTracking(GGroup group);
    void stopTrackingAll(boolean force);

    int validateGroupName(String name);
}
