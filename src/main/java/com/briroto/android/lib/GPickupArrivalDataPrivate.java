package com.briroto.android.lib;

import com.briroto.android.api.GPickupArrivalData;

/**
 * Setters for pickup arrival data; clone narrows its return type to this private interface.
 */
public interface GPickupArrivalDataPrivate extends GPickupArrivalData
{
    void setCarColor(String carColor);
    void setCarMake(String carMake);
    void setCarModel(String carModel);
    void setLicensePlate(String licensePlate);
    void setPickupInStore(boolean pickupInStore);
    void setStallLabel(String stallLabel);
    GPickupArrivalDataPrivate clone();
}
