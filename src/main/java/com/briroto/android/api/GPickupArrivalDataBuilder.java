package com.briroto.android.api;

/**
 * Collects the fields of a GPickupArrivalData, which getPickupArrivalData returns.
 */
public interface GPickupArrivalDataBuilder
{
    void setStallLabel(String stallLabel);
    void setLicensePlate(String plate);
    void setCarMake(String make);
    void setCarModel(String model);
    void setCarColor(String color);
    void setPickupInStore(boolean inStore);
    GPickupArrivalData getPickupArrivalData();
}
