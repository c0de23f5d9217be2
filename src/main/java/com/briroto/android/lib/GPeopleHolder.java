package com.briroto.android.lib;

import com.briroto.android.hal.GVector;

/**
 * Takes a whole list of people in a single call.
 */
public interface GPeopleHolder
{
    void setPeople(GVector<GPerson> people);
}
