package com.briroto.android.core;

/**
 * An object that can be written to and read back from a GPrimitive object (kind 2).
 */
public interface GPersistable extends GCommon
{
    /**
     * The meaning of flags is up to the implementer (detail level, account type, format).
     */
    void encode(GPrimitive dest, int flags);
    /**
     * Reads back what encode wrote; src is a GPrimitive object (kind 2).
     */
    void decode(GPrimitive src);
}
