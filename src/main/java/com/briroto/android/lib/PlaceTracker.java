/*
 * Contract for tracking a set of places: callers register a listener, add or remove places, decode
 * saved state, and start or stop tracking with a GBriroto.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

interface PlaceTracker extends GCommon
{
    void setCallback(PlaceListener listener);
    void reset();
    void decode(GPrimitive doc);
    void addPlace(GPlace place);
    void start(GBriroto briroto);
    void stop();
    void removePlace(GPlace place);
}
