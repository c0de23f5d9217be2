package com.briroto.android.lib;

/**
 * One typed argument of an application launch: type 1 string, 2 int, 3 long, 4 float, 5 double,
 * 6 boolean.
 */
public interface GMethodArgument
{
    int getType();
    String getName();
    /**
     * The value is a string whatever getType says.
     */
    String getValue();
}
