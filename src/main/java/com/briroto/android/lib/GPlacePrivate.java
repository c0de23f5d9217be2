package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPersistable;

/**
 * Internal, persistable side of a place; the image is set as a GDrawable but read back as a
 * GImage.
 */
public interface GPlacePrivate extends GPlace, GPersistable
{
    void setImage(GDrawable drawable);
    void setLocation(double latitude, double longitude);
    String getAddressLine1();
    String getAddressLine2();
    GImage getImage();
    String getPhoneNumber();
    void setAddressLine1(String addressLine1);
    void setAddressLine2(String addressLine2);
    void setName(String name);
    void setPhoneNumber(String phoneNumber);
}
