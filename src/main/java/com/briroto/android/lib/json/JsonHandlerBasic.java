package com.briroto.android.lib.json;

/**
 * A handler that accepts every event and keeps parsing; subclasses override the events they need.
 */
public class JsonHandlerBasic implements GJsonHandler
{
    @Override
    public boolean startObject(int depth)
    {
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        return true;
    }

    @Override
    public boolean startArray(int depth)
    {
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        return true;
    }

    @Override
    public boolean startPair(int depth, String key)
    {
        return true;
    }

    @Override
    public boolean endPair(int depth)
    {
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive primitive)
    {
        return true;
    }

    @Override
    public boolean error(String message)
    {
        return true;
    }
}
