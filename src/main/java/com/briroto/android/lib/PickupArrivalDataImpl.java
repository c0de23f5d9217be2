/*
 * Holds the details of a customer's arrival: stall label, license plate, car make, model and
 * color, and an in-store pickup flag. merge overwrites all six values from another instance,
 * including nulls, so it replaces them rather than filling gaps. clone builds a new instance
 * through the setters with the same values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupArrivalData;

class PickupArrivalDataImpl implements GPickupArrivalDataPrivate {

    /**
     * Until set, the in-store flag is false and the strings are null.
     */
    public PickupArrivalDataImpl() {
        m_pickupInStore = false;
    }

    /**
     * Every field is taken from other as is, so a null there clears the local value.
     */
    public void merge(GPickupArrivalData other) {
        m_stallLabel = other.getStallLabel();
        m_licensePlate = other.getLicensePlate();
        m_carMake = other.getCarMake();
        m_carModel = other.getCarModel();
        m_carColor = other.getCarColor();
        m_pickupInStore = other.isPickupInStore();
    }

    /**
     * Returns a separate object, so changing the copy leaves this instance as it was.
     */
    public GPickupArrivalDataPrivate clone() {
        PickupArrivalDataImpl newInstance = new PickupArrivalDataImpl();
        newInstance.setStallLabel(m_stallLabel);
        newInstance.setLicensePlate(m_licensePlate);
        newInstance.setCarMake(m_carMake);
        newInstance.setCarModel(m_carModel);
        newInstance.setCarColor(m_carColor);
        newInstance.setPickupInStore(m_pickupInStore);

        return newInstance;
    }

    public String getCarColor() {
        return m_carColor;
    }

    public String getCarMake() {
        return m_carMake;
    }

    public String getCarModel() {
        return m_carModel;
    }

    public String getLicensePlate() {
        return m_licensePlate;
    }

    public String getStallLabel() {
        return m_stallLabel;
    }

    public boolean isPickupInStore() {
        return m_pickupInStore;
    }

    public void setCarColor(String carColor) {
        m_carColor = carColor;
    }

    public void setCarMake(String carMake) {
        m_carMake = carMake;
    }

    public void setCarModel(String carModel) {
        m_carModel = carModel;
    }

    public void setLicensePlate(String licensePlate) {
        m_licensePlate = licensePlate;
    }

    public void setPickupInStore(boolean pickupInStore) {
        m_pickupInStore = pickupInStore;
    }

    public void setStallLabel(String stallLabel) {
        m_stallLabel = stallLabel;
    }

    private String m_stallLabel;
    private String m_licensePlate;
    private String m_carMake;
    private String m_carModel;
    private String m_carColor;
    private boolean m_pickupInStore;
}
