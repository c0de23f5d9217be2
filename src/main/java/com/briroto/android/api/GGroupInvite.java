package com.briroto.android.api;

/**
 * An invite to a group, named by the group's name.
 */
public interface GGroupInvite
{
    String getGroupName();
    GInvite getInvite();
}
