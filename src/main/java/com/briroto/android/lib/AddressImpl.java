package com.briroto.android.lib;

import com.briroto.android.api.GAddress;

/**
 * A postal address as the server sends it: two street lines, city, state, zip and country.
 * Any line may be null when the server left it out.
 */
class AddressImpl implements GAddress
{
    /**
     * Values are stored exactly as given. Nothing is checked or trimmed, so the getters return
     * what was passed, null included.
     */
    public AddressImpl(String line1, String line2, String city, String state, String zip, String country)
    {
        _line1 = line1;
        _line2 = line2;
        _city = city;
        _state = state;
        _zip = zip;
        _country = country;
    }

    @Override
    public String getLine1()
    {
        return _line1;
    }

    @Override
    public String getLine2()
    {
        return _line2;
    }

    @Override
    public String getCity()
    {
        return _city;
    }

    @Override
    public String getState()
    {
        return _state;
    }

    @Override
    public String getZip()
    {
        return _zip;
    }

    @Override
    public String getCountry()
    {
        return _country;
    }

    /**
     * These are assigned only in the constructor, so an instance never changes after it is built.
     */
    private String _line1;
    private String _line2;
    private String _city;
    private String _state;
    private String _zip;
    private String _country;
}
