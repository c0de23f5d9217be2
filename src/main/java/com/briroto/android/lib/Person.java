/*
 * Represents one person, with a list of contacts, raw and normalized name fields, and an avatar
 * image. Static helpers produce a normalized name (trimmed and lower-cased), read a person id from
 * the first URI segment, and build the avatar URL from the person schema and id. prepareAvatar()
 * uses that URL to attach an image. sortContacts() orders the contacts by contact type rank, then
 * by their own sort rank, then by normalized address.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;

class Person implements GPerson
{
    /**
     * personIdFromUri returns this when it has no URI or no segments to read.
     */
    public final static long INVALID_ID = -1;

    //  Container for all contacts associated with this person.
    protected GVector<GContact>     contacts;

    //  Name of the contact.
    protected long                  id;
    protected String                firstName;
    protected String                normalizedFirstName;
    protected String                lastName;
    protected String                normalizedLastName;
    protected String                company;
    protected String                normalizedCompany;
    protected String                name;
    protected String                normalizedName;

    //  Associated avatar image.
    protected GImage                avatar;

    protected Person()
    {
        //  Create containers.
        contacts = new GVector<GContact>();
    }

    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    @Override
    public GArray<GContact> getContacts()
    {
        return contacts;
    }

    @Override
    public String getFirstName()
    {
        return firstName;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getLastName()
    {
        return lastName;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getNormalizedName()
    {
        return normalizedName;
    }

    @Override
    public String getNormalizedFirstName()
    {
        return normalizedFirstName;
    }

    @Override
    public String getNormalizedLastName()
    {
        return normalizedLastName;
    }

    @Override
    public String getCompany()
    {
        return company;
    }

    @Override
    public String getNormalizedCompany()
    {
        return normalizedCompany;
    }

    @Override
    public int getSpan()
    {
        // A plain person always counts as a span of one.
        return 1;
    }

    @Override
    public void addContact(GContact contact)
    {
        contacts.addElement(contact);
    }

    @Override
    public void sortContacts()
    {
        //  Sort the contacts.
        contacts.sort(new ContactComparator());
    }

    @Override
    public void prepareAvatar()
    {
        //  Create an image.
        String url = personAvatarUrl(id);
        // The image is created with no source and is then pointed at the "<schema>://<id>/avatar"
        // URL.
        GImagePrivate image = (GImagePrivate)BrirotoFactory.createImage(null);
        image.setUrl(url);
        image.setSupportedCache(1);

        //  Set the image.
        this.avatar = image;
    }

    public static String getNormalizedName(String name)
    {
        // The name is trimmed before it is lower-cased. For example, "  Ann Lee " becomes the
        // lower-case form of "Ann Lee", and null stays null.
        return (null == name) ? null : Platform.lowercaseString(name.trim());
    }

    public static long personIdFromUri(GUri uri)
    {
        //  Make sure the Uri isn't empty.
        if (null == uri)
        {
            return INVALID_ID;
        }

        //  Extract the array of segments.
        GArray<String> segments = uri.getSegments();
        // A null segment array and an empty one are both treated as having no id.
        if (null == segments || 0 == segments.length())
        {
            return INVALID_ID;
        }

        //  Pull out the first one.
        return Helpers.toLong(segments.at(0));
    }

    public static String personSchema()
    {
        return Helpers.staticString("person");
    }

    public static String personAvatarUrl(long id)
    {
        // For example, id 42 gives "<schema>://42/avatar", where the schema comes from
        // personSchema().
        return new StringBuilder(64)
        .append(Person.personSchema())
        .append("://")
        .append(id)
        .append("/avatar")
        .toString();
    }

    private interface ContactOrder extends Comparator<GContact>{}

    private static class ContactComparator implements ContactOrder
    {
        @Override
        public int compare(GContact e1, GContact e2)
        {
            //  Extract the rankings and build a full one.
            int rank1 = (100 * ContactTypeRank(e1.getType())) + e1.getSortRank();
            int rank2 = (100 * ContactTypeRank(e2.getType())) + e2.getSortRank();
            int sortRank = rank1 - rank2;

            //  Check the rank.
            if (0 == sortRank)
            {
                //  Do a String compare.
                return e1.getNormalizedAddress().compareTo(e2.getNormalizedAddress());
            }
            return sortRank;
        }

        /**
         * The types map as 1 to 0, 2 to 1, 8 to 2 and 4 to 3, so type 8 sorts ahead of type 4. Any
         * other type ranks 4 and sorts last.
         */
        private static int ContactTypeRank(int type)
        {
            //  Look at the type of the contact.
            switch (type)
            {
                case 1:
                    return 0;

                case 2:
                    return 1;

                case 4:
                    return 3;

                case 8:
                    return 2;

                default:
                    return 4;
            }
        }
    }
}
