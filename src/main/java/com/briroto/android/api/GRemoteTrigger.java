package com.briroto.android.api;

/**
 * A trigger that the server evaluates against the ticket of an invite code.
 */
public interface GRemoteTrigger extends GTrigger
{
    /**
     * The code of the invite whose ticket the server checks.
     */
    String getInviteCode();
}
