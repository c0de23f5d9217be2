/*
 * Builds a pickup lookup request keyed by the foreign id, or by the request invite code when the
 * foreign id is empty. For example, foreign id f1 gives pickup?foreign_id=f1, while an empty
 * foreign id with invite code c9 gives pickup?request_invite_code=c9. The values are appended with
 * no encoding.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class PickupRequestJob extends ServerRequestTask
{
    public PickupRequestJob(
            RequestListener listener,
            String inviteCode,
            String foreignId)
    {
        this.listener = listener;
        mRequestInviteCode = inviteCode;
        mForeignId = foreignId;
    }

    @Override
    public boolean url(StringBuilder s)
    {
        if (!Helpers.isEmpty(mForeignId))
        {
            s.append("pickup?foreign_id=");
            s.append(mForeignId);
        }
        else
        {
            s.append("pickup?request_invite_code=");
            s.append(mRequestInviteCode);
        }
        return true;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    private String mForeignId;
    private String mRequestInviteCode;
}
