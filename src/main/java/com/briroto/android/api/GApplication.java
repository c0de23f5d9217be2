package com.briroto.android.api;

/**
 * An application that invites can be sent through. Its profile (id, name, icon) is that of
 * GAppProfile.
 */
public interface GApplication extends GAppProfile
{
}
