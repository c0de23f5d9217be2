/*
 * Lets callers edit pickup arrival data through setters that write straight into one held
 * GPickupArrivalDataPrivate. That object starts empty, or as the result of clone() on the pickup
 * data passed in.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GPickupArrivalDataBuilder;

public class PickupArrivalDataBuilder implements GPickupArrivalDataBuilder
{
    public PickupArrivalDataBuilder(GPickupArrivalData pickup)
    {
        if (null == pickup)
        {
            _arrivalData = new PickupArrivalDataImpl();
        }
        else
        {
            // The argument is cast to GPickupArrivalDataPrivate, so an object that implements only
            // the public interface throws ClassCastException here.
            _arrivalData = ((GPickupArrivalDataPrivate)pickup).clone();
        }
    }

    // Public methods for the GPickupArrivalDataBuilder interface.
    @Override
    public GPickupArrivalData getPickupArrivalData()
    {
        // Returns the held object itself, so setters called afterwards also change a value already
        // returned.
        return _arrivalData;
    }
    @Override
    public void setCarColor(String color)
    {
        _arrivalData.setCarColor(color);
    }
    @Override
    public void setCarMake(String make)
    {
        _arrivalData.setCarMake(make);
    }
    @Override
    public void setCarModel(String model)
    {
        _arrivalData.setCarModel(model);
    }
    @Override
    public void setLicensePlate(String plate)
    {
        _arrivalData.setLicensePlate(plate);
    }
    @Override
    public void setPickupInStore(boolean inStore)
    {
        _arrivalData.setPickupInStore(inStore);
    }
    @Override
    public void setStallLabel(String stallLabel)
    {
        _arrivalData.setStallLabel(stallLabel);
    }

    // Private data.
    private GPickupArrivalDataPrivate _arrivalData;
}
