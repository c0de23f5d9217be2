/*
 * Keeps the viewers of an invite, unique by user id, in two structures kept in step: a vector for
 * order and a hashtable indexed by user id. addViewer, removeViewer and clearViewers fire type-27
 * events through a CommonSink when a briroto is passed: 1 for add, 2 for remove, 4 for clear.
 * Every listener and context method delegates to the same sink. merge folds in another viewer set
 * and can remove local viewers that the other set lacks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.Hashtable;

class InviteViewersImpl implements GInviteViewersPrivate
{
    @Override
    public boolean addViewer(GBriroto briroto, GInviteViewer viewer)
    {
        // Make sure the user is unique
        String user_id = viewer.getUserId();
        // A duplicate user id only overwrites the stored last-viewed time, even with an older one.
        // It fires no event and returns false.
        GInviteViewerPrivate existing = (GInviteViewerPrivate)_viewersIndex.get(user_id);
        if (existing != null)
        {
            // Update time
            existing.setLastViewedTime(viewer.getLastViewedTime());
            return false;
        }

        // Add it to the set
        _viewers.addElement(viewer);
        // The vector and the index must change together; getViewers and getViewersIndex expose
        // both.
        _viewersIndex.put(user_id, viewer);

        // Notify about update
        if (briroto != null)
        {
            eventsOccurred(briroto, 27, 1, viewer);
        }

        return true;
    }

    @Override
    public void clearViewers(GBriroto briroto)
    {
        // Clear members
        _viewers.removeAllElements();
        // The clear event carries a null target.
        _viewersIndex.clear();

        // Notify about update
        if (briroto != null)
        {
            eventsOccurred(briroto, 27, 4, null);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        // Add a listener
        return _sink.addListener(listener);
    }

    @Override
    public void associateContext(long eventMask, Object context)
    {
        // Associate context
        _sink.associateContext(eventMask, context);
    }

    @Override
    public void clearContext(long eventMask)
    {
        // Clear context
        _sink.clearContext(eventMask);
    }

    @Override
    public void deriveContext(GEventSink listener)
    {
        // Derive context
        _sink.deriveContext(listener);
    }

    @Override
    public void merge(GBriroto briroto, GInviteViewers other, boolean removeExcluded)
    {
        // Index all changes by userId if removeExcluded is set
        Hashtable<String, GInviteViewer> allUpdated = removeExcluded ? new GHashtable<String, GInviteViewer>() : this._viewersIndex;
        // Copies every current viewer into a fresh table. That table holds the viewers to remove
        // unless the other set contains them.
        if (allUpdated != _viewersIndex)
        {
            int count = _viewers.size();
            for (int i=0; i<count; i++)
            {
                GInviteViewer viewer = _viewers.elementAt(i);
                allUpdated.put(viewer.getUserId(), viewer);
            }
        }

        // Merge in members from other
        GArray<GInviteViewer> members2 = other.getViewers();
        int count2 = members2.length();
        for (int j=0; j<count2; j++)
        {
            // Merge member; an existing one counts as updated
            GInviteViewer otherViewer = members2.at(j);
            // An existing user makes addViewer return false and leaves the removal list. Example:
            // local {a, b} merged with {b, c} adds c, keeps b, and leaves only a to remove.
            if (!addViewer(briroto, otherViewer) && removeExcluded)
            {
                allUpdated.remove(otherViewer.getUserId());
            }
        }

        // Remove anyone who wasn't updated, if necessary
        if (removeExcluded)
        {
            Enumeration<String> en = allUpdated.keys();
            while (en.hasMoreElements())
            {
                GInviteViewer remove = allUpdated.get(en.nextElement());
                // Passes the local stored object, so its time equals the indexed time and the age
                // check in removeViewer lets it go.
                removeViewer(briroto, remove);
            }
        }
    }

    @Override
    public void removeViewer(GBriroto briroto, GInviteViewer viewer)
    {
        // Look up this viewer
        String user_id = viewer.getUserId();
        GInviteViewerPrivate existing = (GInviteViewerPrivate)_viewersIndex.get(user_id);
        if (existing == null)
        {
            return;
        }

        // Make sure we should actually delete it
        if (viewer.getLastViewedTime() < existing.getLastViewedTime())
        {
            return;
        }

        // Remove the viewer
        _viewers.removeElement(existing);
        _viewersIndex.remove(user_id);

        // Notify about update
        if (briroto != null)
        {
            eventsOccurred(briroto, 27, 2, existing);
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
    {
        // The sink receives this object, wrapped by Helpers.wrapThis, as the event source.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type1, type2, target);
    }

    @Override
    public Object getContext(long eventMask)
    {
        // Look up context
        return _sink.getContext(eventMask);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        // Look up context keys
        return _sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        // Look up listeners
        return _sink.getListeners();
    }

    @Override
    public boolean hasContext(long eventMask)
    {
        // Check context
        return _sink.hasContext(eventMask);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        // Remove a listener
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GInviteViewer> getViewers()
    {
        // Returns the live vector, not a copy.
        return this._viewers;
    }

    @Override
    public GMap<String, GInviteViewer> getViewersIndex()
    {
        // Returns the live index, the same table merge may read.
        return this._viewersIndex;
    }

    @Override
    public GPrimitive getChanges()
    {
        // The change record is only stored and returned here, never interpreted.
        return _changes;
    }

    @Override
    public void setChanges(GPrimitive changes)
    {
        _changes = changes;
    }

    public InviteViewersImpl()
    {
        _viewers = new GVector<GInviteViewer>();
        _viewersIndex = new GHashtable<String, GInviteViewer>();
        _sink = new CommonSink(Helpers.staticString("InviteViewers"));
    }

    private GVector<GInviteViewer> _viewers;
    private GHashtable<String, GInviteViewer> _viewersIndex;
    private GPrimitive _changes;
    private CommonSink _sink;
}
