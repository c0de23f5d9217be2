package com.briroto.android.remotedebug;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.utils.Base64;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Answers the Page domain of the debugger: the files of the app's directory shown as the
 * resources of one frame.
 */
class PageHandler
{
    /**
     * Answers Page.getResourceTree.
     */
    public static GPrimitive getResourceTree(GPrimitive request, GBrirotoPrivate briroto)
    {
        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put(Helpers.staticString("frameTree"), ResourceTree.buildResourceTree(briroto));
        return MessageEnvelope.reply(request, result);
    }

    /**
     * Answers Page.getResourceContent for the file named by the url parameter. Images (".jpg", as
     * ResourceTree types them) are sent base64 encoded, other files as text; a file that cannot
     * be read gives empty content.
     */
    public static GPrimitive getResourceContent(GPrimitive request, GBrirotoPrivate briroto)
    {
        String content = null;
        boolean base64 = false;

        GPrimitive params = request.get(Helpers.staticString("params"));
        String name = (null == params) ? null : params.getString(Helpers.staticString("url"));
        if (!Helpers.isEmpty(name))
        {
            GDirectory directory = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true);
            if (null != directory)
            {
                if (name.endsWith(".jpg"))
                {
                    byte[] data = directory.readBinary(name);
                    if (null != data)
                    {
                        content = Base64.encode(data, data.length, 0);
                        base64 = true;
                    }
                }
                else
                {
                    content = directory.readText(name);
                }
            }
        }

        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put(Helpers.staticString("content"), (null == content) ? Helpers.emptyString() : content);
        result.put(Helpers.staticString("base64Encoded"), base64);
        return MessageEnvelope.reply(request, result);
    }
}
