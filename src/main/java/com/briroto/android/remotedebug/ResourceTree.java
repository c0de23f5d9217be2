/*
 * Builds the Page resource tree for the remote debugger. The root frame is "app_root" with id "0"
 * and an empty url. Each entry in the app directory listing becomes a resource, except
 * "ImageCache". createResource picks a type and mime type from the file name. addResource appends
 * to the "resources" list that createFrameTree creates, so trees must come from createFrameTree.
 */
package com.briroto.android.remotedebug;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class ResourceTree
{
    public static GPrimitive createFrameTree(GPrimitive frame)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        putFrame(node, frame);
        putResources(node, CoreFactory.createPrimitive(1));
        return node;
    }

    public static GPrimitive createResource(String url)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put(Helpers.staticString("url"), url);
        // Names ending or starting with ".dat" become application/json documents, names ending in
        // ".jpg" become image/jpeg images, and everything else is text/plain. The checks are
        // case-sensitive, so "photo.JPG" is text/plain.
        if (url.endsWith(".dat") || url.startsWith(".dat"))
        {
            node.put(Helpers.staticString("type"), Helpers.staticString("Document"));
            node.put(Helpers.staticString("mimeType"), Helpers.staticString("application/json"));

        }
        else if (url.endsWith(".jpg"))
        {
            node.put(Helpers.staticString("type"), Helpers.staticString("Image"));
            node.put(Helpers.staticString("mimeType"), Helpers.staticString("image/jpeg"));
        }
        else
        {
            node.put(Helpers.staticString("type"), Helpers.staticString("Document"));
            node.put(Helpers.staticString("mimeType"), Helpers.staticString("text/plain"));
        }
        return node;
    }

    public static GPrimitive buildResourceTree(GBrirotoPrivate briroto)
    {
        GPrimitive root = FrameInfo.createFrame(Helpers.staticString("app_root"));
        FrameInfo.putId(root, Helpers.staticString("0"));
        FrameInfo.putUrl(root, Helpers.emptyString());
        GPrimitive resTree = createFrameTree(root);
        // Resources are listed in the order the directory listing returns them.
        GVector<String> list = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true).getContents();
        for (int i = 0; i < list.length(); i++)
        {
            String name = list.elementAt(i);
            // Only the exact, case-sensitive name "ImageCache" is excluded.
            if (!name.equals("ImageCache"))
            {
                addResource(resTree, createResource(list.elementAt(i)));
            }
        }
        return resTree;
    }

    public static void addResource(GPrimitive tree, GPrimitive resource)
    {
        // Relies on the "resources" list that createFrameTree put into the tree.
        GPrimitive resources = tree.get(Helpers.staticString("resources"));
        resources.put(resource);
    }

    /**
     * Not called by buildResourceTree, so its trees carry no "childFrames" entry.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void putChildFrames(GPrimitive tree, GPrimitive frameList)
    {
        tree.put(Helpers.staticString("childFrames"), frameList);
    }

    public static void putFrame(GPrimitive tree, GPrimitive frame)
    {
        tree.put(Helpers.staticString("frame"), frame);
    }

    public static void putResources(GPrimitive tree, GPrimitive resources)
    {
        tree.put(Helpers.staticString("resources"), resources);
    }
}
