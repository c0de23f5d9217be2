package com.briroto.android.lib;

import com.briroto.android.api.GInviteViewer;

/**
 * Writable side of GInviteViewer, limited to the last viewed time.
 */
public interface GInviteViewerPrivate extends GInviteViewer
{
    void setLastViewedTime(long lastViewedTime);
}
