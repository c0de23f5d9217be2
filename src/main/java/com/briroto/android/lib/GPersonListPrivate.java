package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Search results with progress: found people arrive with a percentage.
 */
public interface GPersonListPrivate extends GPersonList
{
    void abort();
    void search(GVector<GPerson> people);
    void setPeopleFound(GVector<GPerson> people, int percentage);
    GArray<GPerson> getPeople();
    int getPercentage();
}
