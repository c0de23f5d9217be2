package com.briroto.android.lib.json;

/**
 * Receives the events of a JsonParser. Each method returns true to continue parsing; false
 * cancels it, which the parser reports as a successful parse. An object or array gets the same
 * depth at its start and its end (the outermost one is 1); pairs and primitives get the depth
 * of the container they are in.
 */
public interface GJsonHandler
{
    boolean startObject(int depth);
    boolean endObject(int depth);
    boolean startArray(int depth);
    boolean endArray(int depth);
    /**
     * Example: {"a":1} gives startObject(1), startPair(1,"a"), primitive(1,1), endPair(1),
     * endObject(1).
     */
    boolean startPair(int depth, String key);
    boolean endPair(int depth);
    boolean primitive(int depth, GJsonPrimitive primitive);
    boolean error(String message);
}
