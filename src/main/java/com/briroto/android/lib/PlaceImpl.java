/*
 * Holds a place (coordinates, name, two address lines, phone number and an optional image) and
 * converts it to and from GPrimitive maps with short keys. Equality uses the name and the
 * coordinates truncated to thousandths. An image supplied as a drawable gets a synthetic URL built
 * from the coordinates and name, so it can be encoded by URL like a decoded one.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PlaceImpl implements GPlacePrivate
{
    /**
     * Overwrites coordinates, name, address lines and phone from the map. The image is replaced
     * only when "imgurl" is non-empty, so a map without it leaves any current image in place, and
     * decoded images carry the URL with no drawable.
     */
    @Override
    public void decode(GPrimitive src)
    {
        this.latitude = src.getDouble(Helpers.staticString("lt"));

        this.longitude = src.getDouble(Helpers.staticString("ln"));

        this.name = src.getString(Helpers.staticString("nm"));

        this.addressLine1 = src.getString(Helpers.staticString("al1"));

        this.addressLine2 = src.getString(Helpers.staticString("al2"));

        this.phoneNumber = src.getString(Helpers.staticString("phn"));

        String url = src.getString(Helpers.staticString("imgurl"));
        if (!Helpers.isEmpty(url))
        {
            this.image = new ImageImpl(url, null);
        }
    }

    /**
     * Coordinates are always written, even 0.0, strings only when non-empty, and the image only as
     * its URL; a drawable is not stored.
     */
    @Override
    public void encode(GPrimitive dst, int flags)
    {
        dst.put(Helpers.staticString("lt"), latitude);
        dst.put(Helpers.staticString("ln"), longitude);

        if (!Helpers.isEmpty(name))
        {
            dst.put(Helpers.staticString("nm"), name);
        }

        if (!Helpers.isEmpty(addressLine1))
        {
            dst.put(Helpers.staticString("al1"), addressLine1);
        }

        if (!Helpers.isEmpty(addressLine2))
        {
            dst.put(Helpers.staticString("al2"), addressLine2);
        }

        if (!Helpers.isEmpty(phoneNumber))
        {
            dst.put(Helpers.staticString("phn"), phoneNumber);
        }

        if (image != null)
        {
            dst.put(Helpers.staticString("imgurl"), image.getUrl());
        }
    }

    /**
     * Compares the name exactly and case-sensitively; address lines, phone and image are ignored.
     * The argument must be a PlaceImpl or null, and null gives false.
     */
    @Override
    public boolean isEqual(GCommon obj)
    {
        PlaceImpl place = (PlaceImpl)obj;

        if (place == null)
        {
            return false;
        }

        if (!Helpers.safeEquals(name, place.name))
        {
            return false;
        }

        // Multiplying by 1000 and casting truncates toward zero, so 37.12349 and 37.1231 both
        // become 37123 and count as equal, and so do -0.0009 and 0.0009, which both become 0.
        int lat1 = (int)(latitude * 1000.0);
        int lng1 = (int)(longitude * 1000.0);
        int lat2 = (int)(place.latitude * 1000.0);
        int lng2 = (int)(place.longitude * 1000.0);
        if ((lat1 != lat2) || (lng1 != lng2))
        {
            return false;
        }

        return true;
    }

    /**
     * A null drawable leaves the current image unchanged. Latitude 1.5, longitude 2.25 and name
     * "Cafe" give "briroto-place:1.5_2.25_Cafe.jpg", or "briroto-place:1.5_2.25.jpg" without a
     * name. The name is appended unescaped and the numbers use Java's default double formatting.
     */
    @Override
    public void setImage(GDrawable drawable)
    {
        if (drawable == null)
            return;

        StringBuilder builder = new StringBuilder(256);
        builder.append("briroto-place:");
        builder.append(latitude);
        builder.append('_');
        builder.append(longitude);
        if (!Helpers.isEmpty(name))
        {
            builder.append('_');
            builder.append(name);
        }
        builder.append(".jpg");
        image = new ImageImpl(builder.toString(), drawable);
    }

    @Override
    public void setLocation(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The image is not copied, so the clone starts with no image.
     */
    @Override
    public GPlace clone()
    {
        PlaceImpl place = new PlaceImpl();
        place.latitude = this.latitude;
        place.longitude = this.longitude;
        place.name = this.name;
        place.addressLine1 = this.addressLine1;
        place.addressLine2 = this.addressLine2;
        place.phoneNumber = this.phoneNumber;

        return place;
    }

    /**
     * Strings and the image stay null until set or decoded.
     */
    public PlaceImpl()
    {
        this.latitude = 0.0;
        this.longitude = 0.0;
    }

    public PlaceImpl(double latitude, double longitude, String name)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    @Override
    public String getAddressLine1()
    {
        return addressLine1;
    }

    @Override
    public String getAddressLine2()
    {
        return addressLine2;
    }

    @Override
    public GImage getImage()
    {
        return image;
    }

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public int getLatitudeE6()
    {
        // Scales to millionths and truncates toward zero, so 12.3456789 gives 12345678;
        // getLongitudeE6 works the same way.
        return (int)(latitude * 1000000.0);
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(longitude * 1000000.0);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public boolean hasLocation()
    {
        // Validity is decided entirely by Location.isValid on the stored pair.
        return Location.isValid(latitude, longitude);
    }

    @Override
    public void setAddressLine1(String addressLine1)
    {
        this.addressLine1 = addressLine1;
    }

    @Override
    public void setAddressLine2(String addressLine2)
    {
        this.addressLine2 = addressLine2;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }


    /**
     * Public, so other classes can read and write the fields directly; the setters add no checks,
     * so both paths have the same effect.
     */
    public double latitude;
    public double longitude;
    public String name;
    public String addressLine1;
    public String addressLine2;
    public String phoneNumber;
    public GImagePrivate image;
}
