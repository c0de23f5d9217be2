/*
 * Abstract contact base that holds name, address and normalized address in protected fields. Only
 * the two addresses have getters.
 */
package com.briroto.android.lib;

abstract class AddressBase extends AbstractContact
{
    @Override
    public String getAddress()
    {
        return _address;
    }

    @Override
    public String getNormalizedAddress()
    {
        return _normalizedAddress;
    }

    protected String _name;
    protected String _address;
    protected String _normalizedAddress;
}
