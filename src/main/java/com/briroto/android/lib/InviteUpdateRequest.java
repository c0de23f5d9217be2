/*
 * Server request that reports an invite's delivery status. It takes the invite's code and state
 * when built, and url forms "invites/<code>/update?status=..." from them. process reports success
 * only when the handler's result is "ok".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;

class InviteUpdateRequest extends BaseApiEndpoint
{
    private ServerResponseHandler updateResponse;
    private GInvite invite;
    private String code;
    private int state;

    public InviteUpdateRequest(GBrirotoPrivate briroto, GInvite invite)
    {
        this.invite = invite;
        // Code and state are read once here, so later changes to the invite are not reflected in
        // the URL.
        code = this.invite.getCode();
        state = this.invite.getState();
        // The same handler is kept in updateResponse and the base response field, so process reads
        // what the base request fills in.
        this.response = (updateResponse = new ServerResponseHandler());
    }

    @Override
    public void cancel()
    {
        // Cancelling installs a new handler, so a reply to the cancelled request does not reach
        // the new handler.
        this.response = (updateResponse = new ServerResponseHandler());
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("invites/");
        builder.append(code);
        builder.append("/update?status=");
        // Only state 4 is reported as "sent"; every other state is reported as "failed".
        if (4 == state) {
            builder.append("sent");
        } else {
            builder.append("failed");
        }
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        if (updateResponse.result.equals("ok")) {
            return true;
        }
        return false;
    }
}
