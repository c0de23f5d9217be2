package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Sets a pickup phase, identified by foreign id when one is given and by request invite code
 * otherwise.
 */
class SetPhaseTask extends ServerRequestTask
{
    private String phase;
    private String requestInviteCode;
    private String foreignId;

    public SetPhaseTask(ServerRequestTask.RequestListener listener, String phase, String requestInviteCode, String foreignId)
    {
        this.listener = listener;
        this.phase = phase;
        this.requestInviteCode = requestInviteCode;
        this.foreignId = foreignId;
    }

    @Override
    public String post()
    {
        GPrimitive payload = new Primitive(2);

        if (!Helpers.isEmpty(foreignId))
        {
            payload.put(Helpers.staticString("foreign_id"), foreignId);
        }
        else
        {
            // Sent even when null, because a foreign id and an invite code are never both in the
            // payload.
            payload.put(Helpers.staticString("request_invite_code"), requestInviteCode);
        }

        payload.put(Helpers.staticString("phase"), phase);
        return JsonSerializer.toString(payload);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder urlBase)
    {
        urlBase.append("pickup/set_phase");
        // Returns false, which differs from requests that return true, such as ConfirmAccountTask.
        return false;
    }
}
