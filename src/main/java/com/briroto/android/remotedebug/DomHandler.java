package com.briroto.android.remotedebug;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Answers the DOM domain of the debugger: the platform's objects shown as a document in the
 * Elements view.
 */
class DomHandler
{
    /**
     * The DOM.documentUpdated notification, which makes the console request the document again.
     */
    public static GPrimitive refreshDom()
    {
        GPrimitive message = CoreFactory.createPrimitive(2);
        message.put(Helpers.staticString("method"), Helpers.staticString("DOM.documentUpdated"));
        message.put(Helpers.staticString("params"), CoreFactory.createPrimitive(2));
        return message;
    }

    /**
     * Answers DOM.getDocument: a document node holding the platform properties, every ticket of
     * the history with all its attributes, and the standalone users.
     */
    public static GPrimitive getDocument(GPrimitive request, GBrirotoPrivate briroto)
    {
        GPrimitive root = DomNodes.createNode(Helpers.staticString("#document"));
        // 9 is the DOM node type of a document.
        DomNodes.putNodeType(root, 9);

        GPrimitive children = CoreFactory.createPrimitive(1);
        children.put(DomNodes.platformProperties(briroto));
        children.put(DomNodes.recentTickets(briroto, true, true));
        children.put(DomNodes.usersList(briroto));
        DomNodes.putChildren(root, children);

        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put(Helpers.staticString("root"), root);
        return MessageEnvelope.reply(request, result);
    }
}
