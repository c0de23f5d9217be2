package com.briroto.android.lib.json;

public interface GJsonParser extends GJsonHandlerStack
{
    /**
     * Returns true if the buffer parsed, or a handler cancelled parsing.
     */
    boolean parse(String buffer);
    void clearStack();
}
