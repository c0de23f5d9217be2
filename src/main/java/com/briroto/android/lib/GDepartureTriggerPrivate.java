package com.briroto.android.lib;

import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GPlace;

public interface GDepartureTriggerPrivate extends GDepartureTrigger
{
    /**
     * The departure location is a GPlace.
     */
    void setLocation(GPlace place);
}
