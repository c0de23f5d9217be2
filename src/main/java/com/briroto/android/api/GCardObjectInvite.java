package com.briroto.android.api;

/**
 * A card object that holds an invite.
 */
public interface GCardObjectInvite extends GCardObject
{
}
