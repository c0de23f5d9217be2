package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GContextHolder;

/**
 * Stored list of places, loaded from a folder and saved back; removePlace takes an index.
 */
public interface GPlacesManager
{
    void addPlace(GPlace place);
    GArray<GPlace> getPlaces();
    boolean hasPlace(GPlace place);
    void load(GContextHolder context, String folder);
    void removePlace(int place);
    void save();
    void stop();
    void start(GBriroto briroto);
}
