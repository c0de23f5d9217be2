package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Job used to set group branding.
 */
class GroupBrandingJob extends ServerRequestTask
{
    /**
     * Constructs a GroupBrandingJob.
     *
     * @param   l               Listener to be notified about the status of the request.
     * @param   group           Group to (re)brand.
     */
    public GroupBrandingJob(RequestListener l, GGroupPrivate group)
    {
        listener = l;
        m_group = group;
    }

    @Override
    public int methodType()
    {
        // Method type 2 is the same code the other posting jobs here return alongside a post()
        // body.
        return 2;
    }

    @Override
    public String post()
    {
        GPrimitive data = new Primitive(2);
        // The cast requires the group's branding to be a GGroupBrandingPrivate; any other type
        // throws here.
        GGroupBrandingPrivate branding = (GGroupBrandingPrivate)m_group.getBranding();
        data.put(Helpers.staticString("branding"), branding.toPrimitive());
        return JsonSerializer.toString(data);
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("tags/");
        sb.append(m_group.getId());
        sb.append("/config");
        // Returns false, the value this file's jobs return when the URL has no query string.
        return false;
    }

    private GGroupPrivate m_group;
}
