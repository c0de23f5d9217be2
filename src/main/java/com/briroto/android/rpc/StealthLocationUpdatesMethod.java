package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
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

/**
 * Same wire layout and location_update replies as LocationUpdatesMethod, but registering and
 * unregistering never call setActive on the platform, so watching from the peer does not bring it
 * (and the watched tickets) into the active state. Registrations are kept apart from those of
 * LocationUpdatesMethod.
 */
class StealthLocationUpdatesMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        GPrimitive command = (GPrimitive)params.at(0);
        GPrimitive code = (GPrimitive)params.at(1);
        GPrimitive id = (GPrimitive)params.at(2);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("command"), command);
        if (null != code && !Helpers.isEmpty(code.getString()))
        {
            arguments.put(Helpers.staticString("code"), code);
        }
        if (null != id && !Helpers.isEmpty(id.getString()))
        {
            arguments.put(Helpers.staticString("id"), id);
        }
        message.put(Helpers.staticString("arguments"), arguments);
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        GUserManagerPrivate userManager = briroto.getUserManagerPrivate();
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null == arguments)
        {
            return;
        }

        String code = arguments.getString(Helpers.staticString("code"));
        String id = arguments.getString(Helpers.staticString("id"));
        String command = arguments.getString(Helpers.staticString("command"));
        if (null == command)
        {
            return;
        }

        if (Helpers.safeEquals(command, Helpers.staticString("register")))
        {
            if (null == listeners)
            {
                listeners = new GHashtable<String, GEventListener>();
            }
            register(briroto, userManager, id, code, new StealthListener(gateway, connection, briroto, id, code));
        }
        else if (Helpers.safeEquals(command, Helpers.staticString("unregister")))
        {
            if (null != listeners)
            {
                unregister(briroto, userManager, id, code);
            }
        }
    }

    @Override
    public String getName()
    {
        // Chosen: the sibling's name with "stealth"; no caller in this tree sends it by name.
        return Helpers.staticString("get_stealth_location_updates");
    }

    /**
     * A code names a ticket to follow; an id names a user, self meaning the own location. A key
     * already registered is left as it is.
     */
    private static void register(GBrirotoPrivate briroto, GUserManagerPrivate userManager,
        String id, String code, GEventListener listener)
    {
        if (null != code)
        {
            if (null != listeners.get(code))
            {
                return;
            }
            GTicket ticket = userManager.findTicketByInviteCode(code);
            if (null == ticket)
            {
                return;
            }
            ticket.addListener(listener);
            listeners.put(code, listener);
            userManager.startTracking(ticket.getUser());
            return;
        }

        if (null == id || null != listeners.get(id))
        {
            return;
        }
        GUser user = userManager.findUserByUserId(id);
        if (null == user)
        {
            return;
        }
        if (user.isSelf())
        {
            briroto.addListener(listener);
            listeners.put(id, listener);
            briroto.getLocationManager().startLocation();
            return;
        }
        GTicket ticket = user.getActive();
        if (null == ticket)
        {
            return;
        }
        ticket.addListener(listener);
        listeners.put(id, listener);
        userManager.startTracking(user);
    }

    private static void unregister(GBrirotoPrivate briroto, GUserManagerPrivate userManager,
        String id, String code)
    {
        if (null != id)
        {
            GEventListener listener = listeners.get(id);
            GUser user = userManager.findUserByUserId(id);
            if (null == listener || null == user)
            {
                return;
            }
            listeners.remove(id);
            if (user.isSelf())
            {
                briroto.removeListener(listener);
                briroto.getLocationManager().stopLocation(false);
                return;
            }
            GTicket ticket = user.getActive();
            if (null != ticket)
            {
                ticket.removeListener(listener);
            }
            userManager.stopTracking(user);
            return;
        }

        if (null != code)
        {
            GEventListener listener = listeners.get(code);
            GTicket ticket = userManager.findTicketByInviteCode(code);
            if (null == listener || null == ticket)
            {
                return;
            }
            listeners.remove(code);
            ticket.removeListener(listener);
            userManager.stopTracking(ticket.getUser());
        }
    }

    /**
     * Forwards track changes of the followed ticket, and own locations in batches, as
     * location_update on the connection that registered.
     */
    private static class StealthListener implements GEventListener
    {
        public StealthListener(GMessageGateway gateway, GConnection connection,
            GBrirotoPrivate briroto, String id, String code)
        {
            _gateway = gateway;
            _connection = connection;
            _briroto = briroto;
            _id = id;
            _code = code;
            _firstUpdate = true;
            _toSend = new GLinkedList<GLocation>();
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int listener, int events, Object param)
        {
            // Ticket listener: track changed (0x80), destination changed (0x40).
            if (4 == listener)
            {
                if (0 != (events & 0x80))
                {
                    sendLocation((GTicket)param);
                }
                if (0 != (events & 0x40))
                {
                    sendStandaloneUsers();
                }
            }
            // Platform listener: own location changed (0x100).
            else if (1 == listener && 0 != (events & 0x100))
            {
                GUser self = briroto.getUserManager().getSelf();
                GTicket ticket = self.getActive();
                if (null == ticket)
                {
                    return;
                }
                if (0 == ticket.getTrack().length())
                {
                    _toSend.addLast(self.getLocation());
                }
                else
                {
                    _toSend.addLast((GLocation)ticket.getTrack().getLocations().getLast());
                }
                if (_toSend.length() >= BATCH_SIZE || _firstUpdate)
                {
                    _firstUpdate = false;
                    ((GTrackPrivate)ticket.getTrack()).setNewLocations(_toSend);
                    sendLocation(ticket);
                    // A new list, since the track keeps the one just sent as its new locations.
                    _toSend = new GLinkedList<GLocation>();
                }
            }
        }

        private void sendLocation(GTicket ticket)
        {
            _connection.getProtocol().call(_gateway, _connection, Helpers.staticString("location_update"),
                RpcMessages.packParameters(_briroto, ticket, _code, _id));
        }

        private void sendStandaloneUsers()
        {
            GPrimitive collection = CoreFactory.createPrimitive(Helpers.staticString("standalone"));
            GPrimitive expired = CoreFactory.createPrimitive(true);
            new UsersListMethod().call(_gateway, _connection,
                RpcMessages.packParameters(_briroto, collection, expired));
        }

        private static final int BATCH_SIZE = 5;

        private GMessageGateway _gateway;
        private GConnection _connection;
        private GBrirotoPrivate _briroto;
        private String _id;
        private String _code;
        private boolean _firstUpdate;
        private GLinkedList<GLocation> _toSend;
    }

    private static GHashtable<String, GEventListener> listeners;
}
