package com.briroto.android.hal;

/**
 * Listener an app passes to the send and modify wizards.
 */
public interface GUiControlListener
{
}
