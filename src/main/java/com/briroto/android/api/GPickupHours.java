package com.briroto.android.api;

/**
 * Opening hours of a week.
 */
public interface GPickupHours
{
    /**
     * One GPickupDay per weekday, from Monday to Sunday.
     */
    GPickupDay getMonday();
    GPickupDay getTuesday();
    GPickupDay getWednesday();
    GPickupDay getThursday();
    GPickupDay getFriday();
    GPickupDay getSaturday();
    GPickupDay getSunday();
}
