/*
 * Defines the calls a debug view must answer: refreshing itself, and handling the back key.
 */
package com.briroto.android.debug.views;

public interface ActivityOMBase
{
    void update() throws Exception;
    boolean canProcessBackKey();
    void processBackKey();
}
