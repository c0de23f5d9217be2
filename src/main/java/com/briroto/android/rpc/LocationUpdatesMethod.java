/*
 * Implements the get_location_updates RPC, which lets a peer subscribe to and unsubscribe from
 * location updates. The call method sends a register or unregister command, tagged with an
 * optional invite code or user id. On the receiving side, handle attaches a LocationListener to
 * one of three targets: the ticket found by invite code, the local platform object for the user's
 * own id, or another user's active group. It also starts tracking or location for that target. A
 * static table keyed by code or id, shared by every instance, blocks duplicate registrations and
 * lets unregister find the listener to detach. Each successful register or unregister toggles
 * setActive.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTrackPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

class LocationUpdatesMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway,
                     GConnection connection, 
                     GArray<Object> params)
    {
        // The params are read by position: command, then code, then id. Each entry is cast to
        // GPrimitive, and code and id may be null.
        GPrimitive command = (GPrimitive)params.at(0);
        GPrimitive code = (GPrimitive)params.at(1);
        GPrimitive id = (GPrimitive)params.at(2);

        GPrimitive message = RpcMessages.createMessage(getName());
        // Primitive type 2 is the key/value map type
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("command"), command);
        // Code and id are added only when non-null and non-empty, so an empty value is left out of
        // the map rather than sent.
        if (null != code && !Helpers.isEmpty(code.getString())) {
            arguments.put(Helpers.staticString("code"), code);
        }
        if (null != id && !Helpers.isEmpty(id.getString())) {
            arguments.put(Helpers.staticString("id"), id);
        }
        message.put(Helpers.staticString("arguments"), arguments);
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway,
                       GConnection connection, 
                       GPrimitive message,  
                       GArray<Object> providerParams)
    {
        GBrirotoPrivate brirotoPrivate = RpcMessages.providerUnpackBriroto(providerParams);
        GUserManagerPrivate userManagerPrivate = brirotoPrivate.getUserManagerPrivate();
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));

        // A message without arguments, or without a command, is dropped silently and no reply is
        // sent.
        if (null == arguments) {
            return;
        }

        // Code and id are both read here. tryRegister prefers code when it is present, and
        // tryUnregister uses id only when code is null. So registering with both means
        // unregistering by code.
        String code = arguments.getString(Helpers.staticString("code"));
        String id = arguments.getString(Helpers.staticString("id"));
        String commandString = arguments.getString(Helpers.staticString("command"));

        if (null == commandString) {
            return;
        }

        if (Helpers.safeEquals(commandString, Helpers.staticString("register"))) {
            // The table is created lazily on the first register. Before that, the null check on
            // the unregister branch makes unregister a no-op.
            if (null == listeners) {
                listeners = new GHashtable<String, GEventListener>();
            }

            // A fresh LocationListener is built for every register request. If tryRegister rejects
            // it, for example as a duplicate key, nothing keeps a reference to it.
            if (tryRegister(brirotoPrivate, userManagerPrivate, id, code, 
                    new LocationListener(gateway, connection, brirotoPrivate,
                    id, code))) {
                setActive(brirotoPrivate, true);
            }
        } else if (Helpers.safeEquals(commandString, Helpers.staticString("unregister"))) {
            if (null != listeners && tryUnregister(brirotoPrivate, userManagerPrivate, id, code)) {
                setActive(brirotoPrivate, false);
            }
        }
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_location_updates");
    }

    /**
     * Watching from the peer keeps the platform active while it lasts.
     */
    protected void setActive(GBrirotoPrivate brirotoPrivate, boolean active)
    {
        brirotoPrivate.setActive(active);
    }

    /**
     * Returns true only when the listener was both attached and stored in the table. With a code,
     * the ticket is found by invite code and its user is tracked. With an id belonging to the
     * user's own account, the listener goes on the platform object and own location is started.
     * With any other id, the listener goes on the user's active group, and the method fails if
     * that group is null.
     */
    private static boolean tryRegister(GBriroto brirotoPrivate, GUserManager userManagerPrivate,
                                       String id, String code, GEventListener listener)
    {
        if (null != code) {
            // A key already in the table makes the method return false, so setActive is not called
            // a second time for the same key.
            if (null != listeners.get(code)) {
                // listener for that code already registered
                return false;
            }
            GTicket ticket = userManagerPrivate.findTicketByInviteCode(code);
            if (null != ticket) {
                ticket.addListener(listener);
                listeners.put(code, listener);
                userManagerPrivate.startTracking(ticket.getUser());
                return true;
            }
        } else if (null != id) {
            if (null != listeners.get(id)) {
                // listener for that id already registered
                return false;
            }
            GUser user = userManagerPrivate.findUserByUserId(id);
            if (null != user && user.isSelf()) {
                brirotoPrivate.addListener(listener);
                listeners.put(id, listener);
                brirotoPrivate.getLocationManager().startLocation();
                return true;
            } else if (null != user) {
                GEventSink group = user.getActive();
                if(null != group) {
                    group.addListener(listener);
                    listeners.put(id, listener);
                    userManagerPrivate.startTracking(user);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reverses tryRegister for the same key. Each path removes the listener from its target and
     * from the table, then stops own location or tracking. It returns false when the user, ticket
     * or stored listener is missing.
     */
    private static boolean tryUnregister(GBriroto brirotoPrivate, GUserManager userManagerPrivate,
                                      String id, String code)
    {
        if (null != id && null == code) {
            GUser user = userManagerPrivate.findUserByUserId(id);
            GEventListener listener = listeners.get(id);
            if (null != user && user.isSelf() && null != listener) {
                brirotoPrivate.removeListener(listener);
                listeners.remove(id);
                brirotoPrivate.getLocationManager().stopLocation(false);
                return true;
            } else if (null != user && null != listener) {
                GEventSink group = user.getActive();
                group.removeListener(listener);
                listeners.remove(id);

                userManagerPrivate.stopTracking(user);
                return true;
            }
        } else if (null != code) {
            GTicket ticket = userManagerPrivate.findTicketByInviteCode(code);
            // The ticket's user is looked up here so that tracking started on that user by
            // tryRegister can be stopped after the listener is removed.
            GUser user = (null != ticket) ? ticket.getUser() : null;
            GEventListener listener = listeners.get(code);
            if (null != ticket && null != listener) {
                ticket.removeListener(listener);
                listeners.remove(code);

                userManagerPrivate.stopTracking(user);
                return true;
            }
        }
        return false;
    }

    /**
     * One instance exists per registration. It keeps the connection, gateway, platform, id and
     * code it was created with, so each location_update it sends carries the same code and id the
     * peer subscribed with.
     */
    private static class LocationListener implements GEventListener
    {
        public LocationListener(GMessageGateway rpcIface, GConnection connection,
                                 GBrirotoPrivate briroto, String id, String code)
        {
            connection_ = connection;
            rpcIface_ = rpcIface;
            briroto_ = briroto;
            id_ = id;
            code_ = code;
            firstUpdate_ = true;
            toSend_ = new GLinkedList<GLocation>();
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // For type 4 events, extra is cast to GTicket. Bit 0x80 in code forwards that ticket's
            // location, bit 0x40 sends a standalone users list, and both may fire for the same
            // event.
            if (4 == type) {
                if ((code & 0x80) != 0) {
                    sendLocation((GTicket)extra);
                }
                if ((code & 0x40) != 0) {
                    sendStandaloneMessage();
                }
            }

            // Own location changed: batch locations of the active ticket and send them
            if (1 == type) {
                if ((code & 0x100) != 0) {
                    GUser self = briroto.getUserManager().getSelf();
                    GTicket ticket = self.getActive();
                    // If the user has no active ticket, nothing is queued and nothing is sent.
                    if (null == ticket) {
                        return;
                    }
                    // An empty track contributes the user's current location. Otherwise the newest
                    // track point is queued.
                    if (ticket.getTrack().length() == 0) {
                        toSend_.addLast(self.getLocation());
                    } else {
                        toSend_.addLast((GLocation) ticket.getTrack().getLocations().getLast());
                    }
                    // The first update is sent at once. After that the queue is emptied on each
                    // send and refills, so a send happens on every fifth update: the queue grows
                    // 1, 2, 3, 4, 5, sends, then starts again.
                    if (toSend_.length() >= BATCH_SIZE || firstUpdate_) {
                        firstUpdate_ = false;
                        ((GTrackPrivate)ticket.getTrack()).setNewLocations(toSend_);
                        sendLocation(ticket);
                        toSend_.clear();
                    }
                }
            }
        }
        private void sendLocation(GTicket ticket)
        {
            // The location_update call goes through the connection's protocol, with the platform
            // object, ticket, code and id packed as its parameters.
            connection_.getProtocol().call(rpcIface_, connection_, Helpers.staticString("location_update"),
                                           RpcMessages.packParameters(briroto_, ticket, code_, id_));
        }

        private void sendStandaloneMessage()
        {
            // A new UsersListMethod is called on the same gateway and connection, with a
            // standalone flag set to true.
            GPrimitive flag = CoreFactory.createPrimitive(Helpers.staticString("standalone"));
            GPrimitive value = CoreFactory.createPrimitive(true);
            ((UsersListMethod)(new UsersListMethod())).call(rpcIface_, connection_,
                                                            RpcMessages.packParameters(briroto_, flag, value));
        }

        private GConnection connection_;
        private GMessageGateway rpcIface_;
        private GBrirotoPrivate briroto_;
        private String id_;
        private String code_;
        private boolean firstUpdate_;
        private GLinkedList<GLocation> toSend_;
        private static final int BATCH_SIZE = 5;
    }

    /**
     * Keys are invite codes or user ids. The table is static, so all instances and connections
     * share it.
     */
    private static GHashtable<String, GEventListener> listeners;
}
