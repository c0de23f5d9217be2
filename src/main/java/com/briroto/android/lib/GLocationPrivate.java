package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;

/**
 * Persistable setters behind GLocation; latitude and longitude are set together.
 */
public interface GLocationPrivate extends GLocation, GPersistable
{
    void setAltitude(float value);
    void setBearing(float value);
    void setHAccuracy(float value);
    void setLocation(double latitude, double longitude);
    void setSpeed(float value);
    void setTime(long value);
}
