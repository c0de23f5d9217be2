/*
 * Asks the server to notify an agent about an invite. post builds a JSON body holding the invite
 * code and the template, url names the task/notify_agent path, and methodType reports 2.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class NotifyAgentTask extends ServerRequestTask
{
    public NotifyAgentTask(String inviteId, String template)
    {
        // The constructor argument is named inviteId, but its value is sent under the invite_code
        // key.
        inviteCode = inviteId;
        this.template = template;
    }
    private String inviteCode;
    private String template;

    public int methodType()
    {
        return 2;
    }

    public String post()
    {
        GPrimitive post = new Primitive(2);
        post.put(Helpers.staticString("invite_code"), inviteCode);
        post.put(Helpers.staticString("template"), template);
        return JsonSerializer.toString(post);
    }

    public boolean url(StringBuilder url)
    {
        url.append("task/notify_agent");
        return false;
    }
}
