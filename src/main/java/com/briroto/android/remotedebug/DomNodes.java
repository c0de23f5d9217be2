/*
 * Builds DOM-style node trees for the remote debugger's Elements view, describing SDK state. Every
 * node comes from createNode, which stores a name, an id and nodeType 1. Builders attach an
 * "attributes" entry filled by DomAttributes, and a "children" collection whose size putChildren
 * records as "childNodeCount". There are three builders: platform properties with an optional last
 * known location, recent tickets with destination and invite subnodes, and standalone users.
 */
package com.briroto.android.remotedebug;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.Primitive;

class DomNodes
{
    /**
     * The nodeId is node.hashCode(), taken after the name is stored; every node built here gets
     * nodeType 1.
     */
    public static GPrimitive createNode(String name)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        putNodeName(node, name);
        putNodeId(node,node.hashCode());
        putNodeType(node, 1);
        return node;
    }

    /**
     * Produces one node with the SDK attributes. It gets a single lastKnownLocation child only
     * when both a location manager and a location exist; otherwise its children list is empty.
     */
    public static GPrimitive platformProperties(GBrirotoPrivate briroto)
    {
        GPrimitive node = createNode(Helpers.staticString("platform_properties"));
        GPrimitive attributes = CoreFactory.createPrimitive(1);
        DomAttributes.putBrirotoAttributes(briroto, attributes, true);
        node.put(Helpers.staticString("attributes"), attributes);
        GPrimitive children = CoreFactory.createPrimitive(1);
        GLocationManager locationManager = briroto.getLocationManager();
        if(locationManager!=null)
        {
            GLocation lastLocation = locationManager.getLocation();
            if(lastLocation!=null)
            {
                GPrimitive lkLocation = createNode(Helpers.staticString("lastKnownLocation"));
                GPrimitive locAttributes = CoreFactory.createPrimitive(1);
                DomAttributes.putLocationAttributes(lastLocation, locAttributes,true);
                lkLocation.put(Helpers.staticString("attributes"), locAttributes);
                children.put( lkLocation );
            }

        }
        // putChildren runs even for an empty list, so the node always has "children" and
        // "childNodeCount", with a count of 0 in that case.
        putChildren(node, children);
        return node;
    }

    /**
     * With inactive true every ticket in history is listed, and with false only tickets whose
     * isActive() is true; expanded is passed through to the ticket and invite attribute
     * serializers.
     */
    public static GPrimitive recentTickets(GBrirotoPrivate briroto, boolean inactive, boolean expanded)
    {
        GPrimitive node = createNode(Helpers.staticString("recent_tickets"));
        GPrimitive children = CoreFactory.createPrimitive(1);
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int size = tickets.length();
        for(int i=0; i<size; i++)
        {
            GTicket t = tickets.at(i);
            if (inactive || t.isActive())
            {
                GPrimitive tEl = createNode(Helpers.staticString("ticket"));
                GPrimitive tElAttributes = CoreFactory.createPrimitive(1);
                DomAttributes.putTicketAttributes(t, tElAttributes, expanded, true);
                putAttributes(tEl, tElAttributes);
                GPrimitive tElChildren = CoreFactory.createPrimitive(1);
                // A ticket node gets at most two children, in this order: destination when one is
                // set, then recipients_list when there are invites.
                GPlace dest = t.getDestination();
                if (dest != null)
                {
                    GPrimitive inviteEl = createNode(Helpers.staticString("destination"));
                    GPrimitive invAttr = CoreFactory.createPrimitive(1);
                    DomAttributes.putPlaceAttributes(dest, invAttr, true);
                    putAttributes(inviteEl, invAttr);
                    tElChildren.put(inviteEl);
                }
                GArray<GInvite> invites = t.getInvites();
                int invSize = invites.length();
                // A ticket with no invites gets no recipients_list node at all, rather than an
                // empty one.
                if (invSize > 0)
                {
                    GPrimitive iList = createNode(Helpers.staticString("recipients_list"));
                    GPrimitive iElChildren = new Primitive(1);
                    for (int j = 0; j < invSize; j++)
                    {
                        GInvite inv = invites.at(j);
                        GPrimitive iEl = createNode(Helpers.staticString("invite"));
                        Primitive invAttr = new Primitive(1);
                        DomAttributes.putInviteAttributes(inv, invAttr, expanded, true);
                        putAttributes(iEl, invAttr);
                        iElChildren.put(iEl);
                    }
                    // For example, a ticket with a destination and 3 invites ends up with
                    // childNodeCount 2, and its recipients_list node has childNodeCount 3.
                    putChildren(iList, iElChildren);
                    tElChildren.put(iList);
                }
                putChildren(tEl, tElChildren);
                children.put(tEl);
            }
        }
        putChildren(node, children);
        return node;
    }

    /**
     * Produces one user node per standalone user, each holding only attributes and no children.
     */
    public static GPrimitive usersList(GBrirotoPrivate briroto)
    {
        GPrimitive node = createNode(Helpers.staticString("users_list"));
        GPrimitive children = CoreFactory.createPrimitive(1);
        GArray<GUser> users = briroto.getUserManager().getStandaloneUsers();
        int size = users.length();
        for(int i=0; i<size; i++)
        {
            // The cast requires the user manager to return GUserPrivate instances; any other GUser
            // type throws ClassCastException here.
            GUserPrivate u = (GUserPrivate) users.at(i);
            GPrimitive uSNode = createNode(Helpers.staticString("user"));
            GPrimitive uSNodeAttributes = CoreFactory.createPrimitive(1);
            DomAttributes.putUserAttributes(u, uSNodeAttributes,true);
            uSNode.put(Helpers.staticString("attributes"), uSNodeAttributes);
            children.put(uSNode);
        }
        putChildren(node, children);
        return node;
    }

    /**
     * childNodeCount is children.size() at the moment of the call, so callers fill the list first;
     * later additions would not be counted.
     */
    public static void putChildren(GPrimitive node, GPrimitive children)
    {
        node.put(Helpers.staticString("children"), children);
        node.put(Helpers.staticString("childNodeCount"), children.size());
    }

    public static void putAttributes(GPrimitive node, GPrimitive attributes)
    {
        node.put(Helpers.staticString("attributes"), attributes);
    }

    public static void putNodeId(GPrimitive node, int id)
    {
        node.put(Helpers.staticString("nodeId"),id);
    }

    public static void putNodeName(GPrimitive node, String name)
    {
        node.put(Helpers.staticString("nodeName"), name);
    }

    public static void putNodeType(GPrimitive node, int nodeType)
    {
        node.put(Helpers.staticString("nodeType"), nodeType);
    }
}
