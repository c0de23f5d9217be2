package com.briroto.android.api;

/**
 * An error reported by the server.
 */
public interface GServerError
{
    /**
     * An int error type; this interface gives its values no names.
     */
    int getType();
}
