/*
 * Reports an estimated arrival time, in minutes, for a pickup to pickup/set_eta. post() identifies
 * the pickup by foreign id when one is given and otherwise by invite code, so the body carries
 * exactly one of the two identifiers.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PickupSetEtaRequest extends ServerRequestTask
{
    public PickupSetEtaRequest(RequestListener listener, String invite_code, String foreign_id, long etaMin)
    {
        this.listener = listener;
        m_inviteCode = invite_code;
        m_foreignId = foreign_id;
        m_etaMin = etaMin;
    }

    @Override
    public String post()
    {
        GPrimitive data = new Primitive(2);
        // For example, an empty foreign id with an ETA of 7 sends request_invite_code and
        // eta_minutes 7. The invite code is sent in that case even if it is itself empty.
        if( !Helpers.isEmpty(m_foreignId) )
        {
            data.put(Helpers.staticString("foreign_id"), m_foreignId);
        }
        else
        {
            data.put(Helpers.staticString("request_invite_code"), m_inviteCode);
        }

        data.put(Helpers.staticString("eta_minutes"), m_etaMin);

        return JsonSerializer.toString(data);
    }

    @Override
    public boolean url(StringBuilder s)
    {
        s.append("pickup/set_eta");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private String        m_inviteCode;
    private String        m_foreignId;
    private long        m_etaMin;
}
