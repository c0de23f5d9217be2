/*
 * Sends pickup feedback as a JSON body to "pickup/feedback" using method code 2, with all values
 * captured at construction. The body identifies the pickup by foreign id when one is given and
 * otherwise by request invite code. The rating and the contact flag are always included, and the
 * comment only when it is non-empty.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PickupFeedbackRequest extends ServerRequestTask
{
    public PickupFeedbackRequest(RequestListener listener, String requestInviteCode, String foreignId, int customerRating, String customerComment, boolean canContactCustomer)
    {
        this.listener = listener;
        m_requestInviteCode = requestInviteCode;
        m_foreignId = foreignId;
        m_customerRating = customerRating;
        m_customerComment = customerComment;
        m_canContactCustomer = canContactCustomer;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("pickup/feedback");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        GPrimitive obj = new Primitive(2);

        // Only one identifier is sent: if both are supplied, foreign_id wins and the invite code
        // is left out.
        if (!Helpers.isEmpty(m_foreignId))
        {
            obj.put(Helpers.staticString("foreign_id"), m_foreignId);
        }
        else
        {
            obj.put(Helpers.staticString("request_invite_code"), m_requestInviteCode);
        }

        // The rating is sent as given, with no range check here; for example, rating 5 with
        // foreign id "f1" gives keys foreign_id, customer_rating and can_contact_customer.
        obj.put(Helpers.staticString("customer_rating"), m_customerRating);
        obj.put(Helpers.staticString("can_contact_customer"), m_canContactCustomer);

        // Only set comment if it's non-empty
        if (!Helpers.isEmpty(m_customerComment))
        {
            obj.put(Helpers.staticString("customer_comment"), m_customerComment);
        }

        return JsonSerializer.toString(obj);
    }


    /*
     * Private data
     */
    private String m_requestInviteCode;
    private String m_foreignId;
    private int m_customerRating;
    private String m_customerComment;
    private boolean m_canContactCustomer;
}
