/*
 * Server request that asks the "pickup/invite_code" endpoint about one foreign id and reports back
 * through the given listener.
 */
package com.briroto.android.lib;

class InviteCodePickupRequest extends ServerRequestTask
{
    public InviteCodePickupRequest(RequestListener listener, String foreignId)
    {
        this.listener = listener;
        _foreignId = foreignId;
    }

	@Override
	public boolean url(StringBuilder buff)
	{
        buff.append("pickup/invite_code?foreign_id=");
        // The id is appended exactly as it was passed in.
        buff.append(_foreignId);
		return true;
	}

    @Override
	public int methodType()
	{
		return 1;
	}
	
    private String _foreignId;
}
