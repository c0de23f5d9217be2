/*
 * Builds frame descriptor maps for the remote debugger's page resource tree. createFrame fills
 * every field except parentId. The put helpers overwrite single fields afterwards, which is how
 * ResourceTree turns a default frame into its root frame.
 */
package com.briroto.android.remotedebug;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class FrameInfo
{
    /**
     * frameId serves as both name and url; id defaults to the node's hashCode as a string,
     * loaderId to "0" and mimeType to an empty string.
     */
    public static GPrimitive createFrame(String frameId)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        putId(node, Helpers.toString(node.hashCode()));
        putName(node, frameId);
        putUrl(node, frameId);
        putLoaderId(node, Helpers.staticString("0"));
        putMimeType(node, Helpers.emptyString());
        putSecurityOrigin(node, Helpers.staticString("com.briroto.clientapi.rdbg"));
        return node;
    }

    public static void putId(GPrimitive frame, String id)
    {
        frame.put(Helpers.staticString("id"), id);
    }

    public static void putLoaderId(GPrimitive frame, String id)
    {
        frame.put(Helpers.staticString("loaderId"), id);
    }

    public static void putMimeType(GPrimitive frame, String mime)
    {
        frame.put(Helpers.staticString("mimeType"), mime);
    }

    public static void putName(GPrimitive frame, String name)
    {
        frame.put(Helpers.staticString("name"), name);
    }

    /**
     * Not used by createFrame, so a frame has no parentId unless a caller adds one.
     */
    public static void putParentId(GPrimitive frame, String id)
    {
        frame.put(Helpers.staticString("parentId"), id);
    }

    public static void putSecurityOrigin(GPrimitive frame, String securityOrigin)
    {
        frame.put(Helpers.staticString("securityOrigin"), securityOrigin);
    }

    public static void putUrl(GPrimitive frame, String url)
    {
        frame.put(Helpers.staticString("url"), url);
    }
}
