package com.briroto.android.lib;

/**
 * One named, typed argument passed to an application when it is launched (see GMethodArgument
 * for the type codes).
 */
class LaunchArgument implements GMethodArgument
{
    /**
     * The values are stored as given. Nothing checks the value against the type code, and nulls
     * are kept.
     */
    public LaunchArgument(int type, String name, String value)
    {
        _type = type;
        _name = name;
        _value = value;
    }

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getValue()
    {
        return _value;
    }

    private int _type;
    private String _name;
    private String _value;
}
