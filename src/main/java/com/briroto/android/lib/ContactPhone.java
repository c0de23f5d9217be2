/*
 * Phone entry of a contact with type code 1; its sort rank comes from its label, and its
 * normalized address keeps only digits and plus signs.
 */
package com.briroto.android.lib;

public class ContactPhone extends AddressBase
{
    public ContactPhone(String name, String address)
    {
        _name = name;
        _address = address;
        _normalizedAddress = getNormalizedAddress(address);
    }

    @Override
    public int getSortRank()
    {
        return getSortRank(_name);
    }

    /**
     * Every character other than 0-9 and '+' is dropped, so "+1 (555) 010-2030" becomes
     * "+15550102030". A plus is kept wherever it appears, text with neither gives an empty string,
     * and null stays null.
     */
    public static String getNormalizedAddress(String address)
    {
        if (address != null)
        {
            int length = address.length();

            StringBuilder builder = new StringBuilder(length);
            char[] chars = address.toCharArray();
            for (int ii = 0; ii < length; ++ii)
            {
                char c = chars[ii];
                if (((c >= '0') && (c <= '9')) || ('+' == c))
                {
                    builder.append(c);
                }
            }

            return builder.toString();
        }

        return null;
    }

    /**
     * Labels are compared ignoring case: "mobile" ranks 0, "iPhone" ranks 1, "work" ranks 2, and
     * null or any other label ranks 10.
     */
    public static int getSortRank(String name)
    {
        if (name == null)
        {
            return 10;
        }
        else if (name.equalsIgnoreCase("mobile"))
        {
            return 0;
        }
        else if (name.equalsIgnoreCase("iphone"))
        {
            return 1;
        }
        else if (name.equalsIgnoreCase("work"))
        {
            return 2;
        }

        return 10;
    }

    @Override
    public String getLabel()
    {
        return _name;
    }

    @Override
    public int getType()
    {
        return 1;
    }
}
