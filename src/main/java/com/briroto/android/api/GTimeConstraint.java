package com.briroto.android.api;

/**
 * A time window that gates a trigger; GTrigger returns null when there is none.
 */
public interface GTimeConstraint
{
    /**
     * Returns false when the current time is outside the constraint, so the trigger must not
     * fire now.
     */
    boolean validate();
}
