package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

/**
 * An action a remote trigger performs when it fires, stored with the trigger.
 */
public interface GAction extends GPersistable
{
}
