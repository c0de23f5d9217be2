/*
 * Builds Person values held locally in one of three ways: by copying every field of a GPerson,
 * from just a name and an avatar, or from an id and name parts whose normalized forms are computed
 * here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;

public class PersonLocal extends Person
{

    /**
     * The normalized names are copied from the source as they stand rather than recomputed, so
     * they match whatever the source reported.
     */
    public static PersonLocal createPerson(GPerson person) {
        PersonLocal result = new PersonLocal();
        result.id = person.getId();
        result.firstName = person.getFirstName();
        result.normalizedFirstName = person.getNormalizedFirstName();
        result.lastName = person.getLastName();
        result.normalizedLastName = person.getNormalizedLastName();
        result.name = person.getName();
        result.normalizedName = person.getNormalizedName();
        result.company = person.getCompany();
        result.normalizedCompany = person.getNormalizedCompany();
        result.avatar = person.getAvatar();
        return result;
    }

    public PersonLocal() {
    }

    public PersonLocal(String name, GImage avatar) {
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Each normalized field is derived from its raw field with getNormalizedName, so the raw and
     * normalized forms come from the same input.
     */
    public PersonLocal(long id, String firstName, String lastName, String name, String company) {
        this.id = id;
        this.firstName = firstName;
        this.normalizedFirstName = getNormalizedName(firstName);
        this.lastName = lastName;
        this.normalizedLastName = getNormalizedName(lastName);
        this.name = name;
        this.normalizedName = getNormalizedName(name);
        this.company = company;
        this.normalizedCompany = getNormalizedName(company);
    }

}
