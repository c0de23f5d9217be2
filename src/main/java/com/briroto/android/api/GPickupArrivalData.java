package com.briroto.android.api;

/**
 * What the customer tells the store on arrival: where and in which car, or in store.
 */
public interface GPickupArrivalData
{
    String getStallLabel();
    String getLicensePlate();
    String getCarMake();
    String getCarModel();
    String getCarColor();
    /**
     * True when the customer picks up in store rather than at a stall or in a car.
     */
    boolean isPickupInStore();
}
