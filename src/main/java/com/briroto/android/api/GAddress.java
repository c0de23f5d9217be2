package com.briroto.android.api;

/**
 * A postal address, for example of a point of interest.
 */
public interface GAddress
{
    /**
     * Each part is a separate string, so formatting the address is up to the caller.
     */
    String getLine1();
    String getLine2();
    String getCity();
    String getState();
    String getZip();
    String getCountry();
}
