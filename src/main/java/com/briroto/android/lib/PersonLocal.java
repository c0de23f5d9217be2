package com.briroto.android.lib;

import com.briroto.android.api.GImage;

/**
 * Local person whose fields are filled in directly, not loaded from the server.
 */
public class PersonLocal extends Person
{

    /**
     * Copies every field, including the already normalized forms, so nothing is normalized again.
     */
    public static PersonLocal createPerson(GPerson person) {
        PersonLocal result = new PersonLocal();
        result._id = person.getId();
        result._firstName = person.getFirstName();
        result._normalizedFirstName = person.getNormalizedFirstName();
        result._lastName = person.getLastName();
        result._normalizedLastName = person.getNormalizedLastName();
        result._name = person.getName();
        result._normalizedName = person.getNormalizedName();
        result._company = person.getCompany();
        result._normalizedCompany = person.getNormalizedCompany();
        result._avatar = person.getAvatar();
        return result;
    }

    public PersonLocal() {
    }

    /**
     * Only the name and avatar are set. The normalized name stays unset.
     */
    public PersonLocal(String name, GImage avatar) {
        _name = name;
        _avatar = avatar;
    }

    /**
     * Each normalized field is computed from its matching raw value at construction time.
     */
    public PersonLocal(long id, String firstName, String lastName, String name, String company) {
        _id = id;
        _firstName = firstName;
        _normalizedFirstName = getNormalizedName(firstName);
        _lastName = lastName;
        _normalizedLastName = getNormalizedName(lastName);
        _name = name;
        _normalizedName = getNormalizedName(name);
        _company = company;
        _normalizedCompany = getNormalizedName(company);
    }

}
