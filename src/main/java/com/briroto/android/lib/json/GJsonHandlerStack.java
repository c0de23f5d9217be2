package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;

/**
 * The stack of handlers a parser drives; handlers push a handler for a nested part of the
 * message and pop themselves off when it ends.
 */
public interface GJsonHandlerStack
{
    void pushHandler(GJsonHandler handler);

    /**
     * The pushed handler sees depths relative to the given level until it is popped.
     */
    void pushHandler(GJsonHandler handler, int level);
    void popHandler();

    void pushData(GCommon data);
    void popData();
    GCommon topData();
}
