package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;

/**
 * Editable viewer set indexed by string; each edit also takes the GBriroto it belongs to.
 */
public interface GInviteViewersPrivate extends GInviteViewers
{
    boolean addViewer(GBriroto briroto, GInviteViewer viewer);
    void clearViewers(GBriroto briroto);
    void merge(GBriroto briroto, GInviteViewers other, boolean removeExcluded);
    void removeViewer(GBriroto briroto, GInviteViewer viewer);
    GMap<String, GInviteViewer> getViewersIndex();
    /**
     * Changes are one GPrimitive, read and replaced whole.
     */
    GPrimitive getChanges();
    void setChanges(GPrimitive changes);
}
