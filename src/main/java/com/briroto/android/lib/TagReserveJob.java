/*
 * Reserves a tag name by sending a JSON object to tags/reserve. The object's single entry maps the
 * key name to the name given; for example, team1 yields an object with name set to team1. The
 * object is built with the Primitive constructor, and url returns false here.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class TagReserveJob extends ServerRequestTask
{
    public TagReserveJob(RequestListener listener, String name)
    {
        this.listener = listener;
        mName = name;
    }

    @Override
    public String post()
    {
        GPrimitive r = new Primitive(2);
        String key = Helpers.staticString("name");
        r.put(key, mName);
        return JsonSerializer.toString(r);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder s)
    {
        s.append("tags/reserve");
        return false;
    }

    private String mName;
}
