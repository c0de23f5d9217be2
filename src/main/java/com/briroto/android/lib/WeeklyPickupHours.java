/*
 * Holds a week of pickup hours parsed once from a primitive with one entry per lowercase day name.
 * Each day may be given as a string or as an object and becomes a PickupDay. A missing day, or one
 * of any other type, is stored as null, and its getter then returns null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupDay;
import com.briroto.android.api.GPickupHours;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class WeeklyPickupHours implements GPickupHours {

    /**
     * data must be non-null; only the seven day keys are read, so any other keys are ignored.
     */
    public WeeklyPickupHours(GPrimitive data) {
        mSunday = parseDay(data.get(Helpers.staticString("sunday")));
        mMonday = parseDay(data.get(Helpers.staticString("monday")));
        mTuesday = parseDay(data.get(Helpers.staticString("tuesday")));
        mWednesday = parseDay(data.get(Helpers.staticString("wednesday")));
        mThursday = parseDay(data.get(Helpers.staticString("thursday")));
        mFriday = parseDay(data.get(Helpers.staticString("friday")));
        mSaturday = parseDay(data.get(Helpers.staticString("saturday")));
    }

    /**
     * Example: a string value goes to the string constructor and an object to the object
     * constructor, while a number or an absent entry yields null.
     */
    private GPickupDay parseDay(GPrimitive dayData) {
        if (null != dayData) {
            if (dayData.isString()) {
                return new PickupDay(dayData.getString());
            } else if (dayData.isObject()) {
                return new PickupDay(dayData);
            }
        }
        return null;
    }

    // GPickupHours
    @Override
    public GPickupDay getFriday() {
        return mFriday;
    }

    // GPickupHours
    @Override
    public GPickupDay getMonday() {
        return mMonday;
    }

    // GPickupHours
    @Override
    public GPickupDay getSaturday() {
        return mSaturday;
    }

    // GPickupHours
    @Override
    public GPickupDay getSunday() {
        return mSunday;
    }

    // GPickupHours
    @Override
    public GPickupDay getThursday() {
        return mThursday;
    }

    // GPickupHours
    @Override
    public GPickupDay getTuesday() {
        return mTuesday;
    }

    // GPickupHours
    @Override
    public GPickupDay getWednesday() {
        return mWednesday;
    }

    private GPickupDay mSunday;

    private GPickupDay mMonday;

    private GPickupDay mTuesday;

    private GPickupDay mWednesday;

    private GPickupDay mThursday;

    private GPickupDay mFriday;

    private GPickupDay mSaturday;
}
