package com.briroto.android.api;

/**
 * One user who viewed an invite, with the time of the last view.
 */
public interface GInviteViewer
{
    String getUserId();
    long getLastViewedTime();
}
