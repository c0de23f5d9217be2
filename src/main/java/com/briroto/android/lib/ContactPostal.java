/*
 * Postal entry of a contact with type code 4 and sort rank 0; it stores a normalized copy of the
 * address next to the raw one.
 */
package com.briroto.android.lib;

public class ContactPostal extends AddressBase
{
    public ContactPostal(String name, String address)
    {
        _name = name;
        _address = address;
        _normalizedAddress = getNormalizedAddress(address);
    }

    /**
     * Trims the ends and lower-cases, so "  12 Main St " becomes "12 main st"; inner spacing is
     * kept and null stays null.
     */
    public static String getNormalizedAddress(String address)
    {
        return (null == address) ? null : address.trim().toLowerCase();
    }

    @Override
    public String getLabel()
    {
        return _name;
    }

    @Override
    public int getSortRank()
    {
        return 0;
    }

    @Override
    public int getType()
    {
        return 4;
    }
}
