package com.briroto.android.hal;

/**
 * Thrown when the app is not set up as the library needs, e.g. a manifest entry is missing.
 */
public class BrirotoException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it reaches callers without throws clauses.
     */
    public BrirotoException(String message)
    {
        super(message);
    }
}
