/*
 * Describes a circular region by centre latitude and longitude, radius, accuracy and id, and
 * converts it to and from a data primitive under short keys. Identity is the id alone, so two
 * regions at different places but with the same id compare equal. Besides the stored geometry, the
 * public fields carry per-region tracking state, including one start time per level, which other
 * code reads and writes directly.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

class RegionImpl implements GRegion
{
    public RegionImpl(double lat, double lng,
                      double radius, double accuracy, String id)
    {
        m_lat = lat;
        m_lng = lng;
        m_radius = radius;
        m_accuracy = accuracy;
        m_id = id;

        // Tracking fields start at sentinels: MAX_VALUE for times and limits so any real reading
        // compares lower; the flags and level timers start cleared.
        lastTimeMs = Long.MAX_VALUE;
        closestDistance = Float.MAX_VALUE;
        distance = 0.0f;
        measuredDistance = Float.MAX_VALUE;
        levelTimerPassed = false;
        entered = false;
        for (int i=0; i<LEVEL_COUNT; ++i)
        {
            levelStartTimes[i] = 0L;
        }
    }

    @Override
    public void decode(GPrimitive data)
    {
        m_lat = data.getDouble(Helpers.staticString("lat"));
        m_lng = data.getDouble(Helpers.staticString("lng"));
        m_radius = data.getDouble(Helpers.staticString("rds"));
        m_accuracy = data.getDouble(Helpers.staticString("acc"));
        // Decoding replaces only the geometry and the id; the tracking fields keep their current
        // values.
        m_id = data.getString(Helpers.staticString("id"));
    }

    @Override
    public void encode(GPrimitive data, int depth)
    {
        data.put(Helpers.staticString("lat"), m_lat);
        data.put(Helpers.staticString("lng"), m_lng);
        data.put(Helpers.staticString("rds"), m_radius);
        data.put(Helpers.staticString("acc"), m_accuracy);
        // An empty id is omitted, so the encoded form then carries only the four numbers.
        if (!Helpers.isEmpty(m_id))
        {
            data.put(Helpers.staticString("id"), m_id);
        }
    }

    @Override
    public boolean isEqual(GCommon obj)
    {
        // A non-null argument must be a RegionImpl for the cast to succeed; a null argument gives
        // false.
        RegionImpl region = (RegionImpl) obj;
        return (region != null && Helpers.safeEquals(m_id, region.m_id));
    }

    @Override
    public double getAccuracy()
    {
        return m_accuracy;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public double getLatitude()
    {
        return m_lat;
    }

    @Override
    public int getLatitudeE6()
    {
        // Scales by a million and truncates toward zero: 12.5 gives 12500000, and -0.0000015
        // scales to about -1.5 and becomes -1.
        return (int)(1000000.0 * m_lat);
    }

    @Override
    public double getLongitude()
    {
        return m_lng;
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(1000000.0 * m_lng);
    }

    @Override
    public double getRadius()
    {
        return m_radius;
    }

    @Override
    public boolean hasLocation()
    {
        return Location.isValid(m_lat, m_lng);
    }

    public long lastTimeMs;
    public float closestDistance;
    public float distance;
    public float measuredDistance;
    public boolean levelTimerPassed;
    public boolean entered;
    /**
     * One start time per level, indexed from 0 to LEVEL_COUNT minus one and zeroed by the
     * constructor.
     */
    public long[] levelStartTimes = new long[LEVEL_COUNT];
    public static final int LEVEL_COUNT = 8;

    private double m_lat;
    private double m_lng;
    private double m_radius;
    private double m_accuracy;
    private String m_id;
}
