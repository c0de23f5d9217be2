/*
 * Sends a request that sets the password of a group's tag at "tags/<group id>/password", with the
 * body built from the one password given.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class TagPasswordRequest extends ServerRequestTask
{
    public TagPasswordRequest(RequestListener listener, GGroupPrivate group, String password)
    {
        this.listener = listener;
        _group = group;
        _password = password;
    }

	@Override
	public String post()
	{
        // Builds a JSON object that repeats the same password under both "password" and
        // "confirm_password".
        GPrimitive primTag = new Primitive(2);
		primTag.put(Helpers.staticString("password"), _password);
		primTag.put(Helpers.staticString("confirm_password"), _password);
		return JsonSerializer.toString(primTag);
	}
		
	@Override
	public boolean url(StringBuilder buff)
	{
		buff.append("tags/");
		buff.append(_group.getId());
		buff.append("/password");
		return false;
	}

    @Override
	public int methodType()
	{
		return 2;
	}
	
    private GGroupPrivate _group;
    private String _password;
}
