/*
 * Builds a request that posts pickup arrival details to "pickup/arrival_data", naming the pickup
 * by foreign id or, failing that, by invite code. The arrival data object is kept by reference and
 * read only when post() builds the body, so its values at that moment are the ones sent.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PickupArrivalRequest extends ServerRequestTask
{
    //========================================================================
    // Public Methods
    //========================================================================

    public PickupArrivalRequest(RequestListener listener, String inviteCode, String foreignId, GPickupArrivalData data)
    {
        this.listener = listener;
        // A null data object is accepted here and only fails with NullPointerException inside
        // post().
        m_arrivalData = data;
        m_inviteCode = inviteCode;
        m_foreignId = foreignId;
    }

    //========================================================================
    // Overridable Methods
    //========================================================================

    @Override
    public String post()
    {
        GPrimitive objPost = new Primitive(2);

        // Exactly one identifier is sent: a non-empty foreign id wins, and otherwise the invite
        // code is used even if it is empty too.
        if (!Helpers.isEmpty(m_foreignId))
        {
            objPost.put(Helpers.staticString("foreign_id"), m_foreignId);
        }
        else
        {
            objPost.put(Helpers.staticString("request_invite_code"), m_inviteCode);
        }

        objPost.put(Helpers.staticString("stall"), m_arrivalData.getStallLabel());
        objPost.put(Helpers.staticString("license_plate"), m_arrivalData.getLicensePlate());
        objPost.put(Helpers.staticString("car_make"), m_arrivalData.getCarMake());
        objPost.put(Helpers.staticString("car_model"), m_arrivalData.getCarModel());
        objPost.put(Helpers.staticString("car_color"), m_arrivalData.getCarColor());
        // The five preceding fields are copied as returned with no emptiness check, and the
        // in-store flag is added as the boolean from isPickupInStore().
        objPost.put(Helpers.staticString("in_store_pickup"), m_arrivalData.isPickupInStore());

        return JsonSerializer.toString(objPost);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("pickup/arrival_data");

        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    //========================================================================
    // Private Data
    //========================================================================

    private GPickupArrivalData   m_arrivalData;
    private String m_inviteCode;
    private String m_foreignId;
}
