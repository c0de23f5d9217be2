/*
 * E-mail entry of a contact with type code 2 and sort rank 0; it stores a normalized copy of the
 * address next to the raw one.
 */
package com.briroto.android.lib;

public class ContactEmail extends AddressBase
{
    public ContactEmail(String name, String address)
    {
        _name = name;
        _address = address;
        _normalizedAddress = getNormalizedAddress(address);
    }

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
        return 2;
    }
}
