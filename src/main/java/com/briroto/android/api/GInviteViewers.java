package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The users who viewed an invite. It is an event sink for the INVITE_VIEWERS_* bits in
 * BrirotoEvents.
 */
public interface GInviteViewers extends GEventSink
{
    GArray<GInviteViewer> getViewers();
}
