package com.briroto.android.api;

/**
 * Lists the applications that invites can be sent through. It is an event sink for the
 * APPLICATIONS_* bits in BrirotoEvents.
 */
public interface GApplicationsManager extends GEventSink
{
    /**
     * Tells whether one of the listed applications can send this invite.
     */
    boolean canSend(GInvite invite);
}
