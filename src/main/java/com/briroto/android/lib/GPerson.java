package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;

/**
 * A contact-book person; each name is held both as given and normalized, and contacts are sorted
 * by a separate call.
 */
public interface GPerson
{
    GImage getAvatar();
    GArray<GContact> getContacts();
    String getFirstName();
    long getId();
    String getLastName();
    String getName();
    String getNormalizedName();
    String getNormalizedFirstName();
    String getNormalizedLastName();
    String getCompany();
    String getNormalizedCompany();
    int getSpan();
    void addContact(GContact contact);
    void sortContacts();
    void prepareAvatar();
}
