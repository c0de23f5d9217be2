/*
 * Converts tickets, invites and places between their object form and the GPrimitive messages used
 * by the RPC methods. The parsers fill an object the caller supplies and return null on success,
 * or an RpcErrors string for the first problem found. The writers put keys into a GPrimitive the
 * caller supplies and leave out empty optional values, so parser and writer must agree on key
 * names such as "lat", "invites" and "start_time". parseTicketChecked adds a duration check in
 * front of parseTicket, and the short writer wrappers fix the detailed and filter flags before
 * reaching writeTicketExtended.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GPlacePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.Primitive;
import com.briroto.android.lib.TicketCode;

class RpcTicketCodec {
    /**
     * A "type" key is required. The address is checked only after the type is resolved, because
     * whether a missing address is allowed depends on LibFactory.isAddressRequired for that type.
     */
    public static String parseInvite(GInvitePrivate invite, GPrimitive inviteJson) {
        if (!inviteJson.hasKey(Helpers.staticString("type"))) {
            return RpcErrors.INVALID_INVITE();
        }

        String address = inviteJson.getString(Helpers.staticString("address"));
        int type = BrirotoTools.inviteTypeStringToEnum(inviteJson.getString(Helpers.staticString("type")));
        if (address == null && LibFactory.isAddressRequired(type)) {
            return RpcErrors.INVALID_INVITE();
        }

        // Setters run only after both checks pass, so an invite rejected above is left unmodified.
        invite.setType(type);
        invite.setSubtype(inviteJson.getString(Helpers.staticString("subtype")));
        invite.setName(inviteJson.getString(Helpers.staticString("name")));
        invite.setAddress(address);

        // Optional fields.
        if (inviteJson.hasKey(Helpers.staticString("code"))) {
            invite.setCode(inviteJson.getString(Helpers.staticString("code")));
        }
        if (inviteJson.hasKey(Helpers.staticString("viewers"))) {
            // The stored long is cast to int, so a value outside the int range wraps.
            invite.setViewers((int)inviteJson.getLong(Helpers.staticString("viewers")));
        }
        if (inviteJson.hasKey(Helpers.staticString("viewing"))) {
            invite.setViewing((int)inviteJson.getLong(Helpers.staticString("viewing")));
        }
        if (inviteJson.hasKey(Helpers.staticString("last_view"))) {
            invite.setLastViewTime(inviteJson.getLong(Helpers.staticString("last_view")));
        }
        return null;
    }

    /**
     * The "lat" and "lon" keys must be present. The name may be absent, as the writer leaves out
     * an empty name.
     */
    public static String parsePlace(GPlacePrivate place, GPrimitive staticDestinationJson) {
        if (!staticDestinationJson.hasKey(Helpers.staticString("lat")) ||
            !staticDestinationJson.hasKey(Helpers.staticString("lon"))) {

            // Invalid static destination.
            return RpcErrors.INVALID_DESTINATION();
        }

        place.setLocation(staticDestinationJson.getDouble(Helpers.staticString("lat")), staticDestinationJson.getDouble(Helpers.staticString("lon")));
        place.setName(staticDestinationJson.getString(Helpers.staticString("name")));
        return null;
    }

    /**
     * Validates code, source and message before touching the ticket, then copies the plain fields,
     * then the destination and invites. A failure in the destination or an invite returns after
     * earlier fields are already set, so the ticket is then partly filled.
     */
    public static String parseTicket(GTicketPrivate ticket, GPrimitive ticketJson) {
        // A "code" for which TicketCode.cleanupInviteCode returns null fails the whole ticket;
        // only the raw string is stored later, by setCode.
        if (ticketJson.hasKey(Helpers.staticString("code")) &&
            TicketCode.cleanupInviteCode(ticketJson.getString(Helpers.staticString("code"))) == null) {
            // Ticket code is invalid.
            return RpcErrors.INVALID_CODE();
        }
        // "source" and "message" are only type-checked here, and only when present; a non-string
        // value for either gives its own error.
        if (ticketJson.hasKey(Helpers.staticString("source"))) {
            GPrimitive source = ticketJson.get(Helpers.staticString("source"));
            if (!source.isString()) {
                return RpcErrors.INVALID_SOURCE();
            }
        }
        if (ticketJson.hasKey(Helpers.staticString("message"))) {
            GPrimitive message = ticketJson.get(Helpers.staticString("message"));
            if (!message.isString()) {
                return RpcErrors.INVALID_MESSAGE();
            }
        }

        ticket.setName(ticketJson.getString(Helpers.staticString("name")));
        ticket.setDuration(ticketJson.getLong(Helpers.staticString("duration")));
        ticket.setMessage(ticketJson.getString(Helpers.staticString("message")));
        GPrimitive staticDestinationJson = ticketJson.get(Helpers.staticString("destination"));
        if (staticDestinationJson != null) {
            // A placeholder place at 0,0 with no name is filled by parsePlace; its error is mapped
            // to INVALID_DESTINATION, which is also the only error parsePlace returns.
            GPlacePrivate place = (GPlacePrivate)BrirotoFactory.createPlace(0, 0, null);
            String error = parsePlace(place, staticDestinationJson);
            if (error != null) {
                return RpcErrors.INVALID_DESTINATION();
            }
            ticket.setDestination(place);
        }

        // A missing "invites" key is read as no invites, as the writer leaves it out when there
        // are none.
        GPrimitive invitesJson = ticketJson.get(Helpers.staticString("invites"));
        // The only rejected case is a key that exists while get yields null; otherwise the list,
        // possibly empty, is read, and the state, times, source, id and code are set inside this
        // branch.
        if (invitesJson != null || !ticketJson.hasKey(Helpers.staticString("invites"))) {
            int n = invitesJson != null ? invitesJson.size() : 0;
            for (int i = 0; i < n; ++i) {
                GPrimitive inviteJson = invitesJson.get(i);
                // Each invite starts from a placeholder that parseInvite overwrites. The first bad
                // invite aborts the parse, after earlier invites have already been added to the
                // ticket.
                GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
                String error = parseInvite(invite, inviteJson);
                if (error != null) {
                    return RpcErrors.INVALID_INVITE();
                }
                ticket.addInvite(invite);
            }
            ticket.setState(BrirotoTools.ticketStateStringToEnum(ticketJson.getString(Helpers.staticString("state"))));
            ticket.setStartTime(ticketJson.getLong(Helpers.staticString("start_time")));
            ticket.setExpireTime(ticketJson.getLong(Helpers.staticString("end_time")), true);
            ticket.setEtaTs(ticketJson.getLong(Helpers.staticString("eta")));
            ticket.setSource(ticketJson.getString(Helpers.staticString("source")));
            ticket.setId(ticketJson.getString(Helpers.staticString("id")));
            ticket.setCode(ticketJson.getString(Helpers.staticString("code")));
        } else {
            return RpcErrors.INVALID_INVITES();
        }
        return null;
    }

    /**
     * When the "duration" key exists, it must be stored as a long and lie between 0 and the
     * config's maximum ticket duration, inclusive. For example, with a maximum of 3600000, a
     * duration of 3600000 passes and 3600001 fails. briroto is consulted only when the first two
     * checks pass, and a missing key skips the check entirely.
     */
    public static String parseTicketChecked(GTicketPrivate ticket, GPrimitive ticketJson, GBriroto briroto) {
        if (ticketJson.hasKey(Helpers.staticString("duration")) &&
            (!ticketJson.get(Helpers.staticString("duration")).isLong() ||
             ticketJson.getDouble(Helpers.staticString("duration")) < 0 ||
             ticketJson.getDouble(Helpers.staticString("duration")) > briroto.getConfig().getMaximumTicketDuration())) {
            // Ticket duration is invalid.
            return RpcErrors.INVALID_DURATION();
        }

        return parseTicket(ticket, ticketJson);
    }

    /**
     * A null list leaves ticketList unchanged. Each element is parsed into a new ticket from
     * LibFactory.createTicket(false) and appended in input order.
     */
    public static void parseTicketList(GVector<GTicket> ticketList, GPrimitive ticketsJson) {
        if (ticketsJson == null) {
            return;
        }
        int n = ticketsJson.size();
        for (int i = 0; i < n; ++i) {
            GPrimitive ticketJson = ticketsJson.get(i);
            GTicketPrivate ticket = LibFactory.createTicket(false);
            RpcTicketCodec.parseTicket(ticket, ticketJson);
            ticketList.addElement(ticket);
        }
    }

    // Writers.
    public static void writeInviteDetailed(GInvite invite, GPrimitive inviteJson, boolean detailed) {
        int type = invite.getType();
        inviteJson.put(Helpers.staticString("type"), BrirotoTools.inviteTypeEnumToString(type));

        String subtype = invite.getSubtype();
        if (!Helpers.isEmpty(subtype)) {
            inviteJson.put(Helpers.staticString("subtype"), subtype);
        }

        String name = invite.getName();
        if (!Helpers.isEmpty(name)) {
            inviteJson.put(Helpers.staticString("name"), name);
        }

        String address = invite.getAddress();
        if (!Helpers.isEmpty(address)) {
            inviteJson.put(Helpers.staticString("address"), address);
        }

        // If detailed flag enabled add extended data.
        if (detailed) {
            String code = invite.getCode();
            if (!Helpers.isEmpty(code)) {
                inviteJson.put(Helpers.staticString("code"), code);
            }
            inviteJson.put(Helpers.staticString("viewers"), invite.getViewers());
            inviteJson.put(Helpers.staticString("viewing"), invite.getViewing());
            inviteJson.put(Helpers.staticString("last_view"), invite.getLastViewTime());
        }
    }

    /**
     * Latitude and longitude are always written, matching the two keys that parsePlace requires.
     */
    public static void writePlace(GPlace place, GPrimitive placeJson) {
        placeJson.put(Helpers.staticString("lat"), place.getLatitude());
        placeJson.put(Helpers.staticString("lon"), place.getLongitude());
        String name = place.getName();
        if (!Helpers.isEmpty(name)) {
            placeJson.put(Helpers.staticString("name"), name);
        }
    }

    /**
     * Duration and state are written for every ticket; name, message, destination, id, invites,
     * source and code are written only when present. extendFor goes out as "extend_for" only when
     * it is non-zero, and parseTicket never reads that key. The detailed flag is passed down to
     * each invite.
     */
    public static void writeTicketExtended(GTicket ticket, GPrimitive ticketJson, boolean detailed, long extendFor) {
        ticketJson.put(Helpers.staticString("duration"), ticket.getDuration());
        GTicketPrivate priv = (GTicketPrivate)ticket;
        String name = priv.getName();
        if (!Helpers.isEmpty(name)) {
            ticketJson.put(Helpers.staticString("name"), name);
        }

        String message = ticket.getMessage();
        if (!Helpers.isEmpty(message)) {
            ticketJson.put(Helpers.staticString("message"), message);
        }

        GPlace destination = ticket.getDestination();
        if (destination != null) {
            GPrimitive destinationJson = new Primitive(2);
            writePlace(destination, destinationJson);
            ticketJson.put(Helpers.staticString("destination"), destinationJson);
        }

        String id = ticket.getId();
        if (!Helpers.isEmpty(id)) {
            ticketJson.put(Helpers.staticString("id"), id);
        }

        if (extendFor != 0) {
            ticketJson.put(Helpers.staticString("extend_for"), extendFor);
        }

        GArray<GInvite> invites = ticket.getInvites();
        int numInvites = invites.length();
        // No "invites" key is written when there are none. parseTicket reads a missing key as no
        // invites.
        if (numInvites > 0) {
            GPrimitive invitesJson = new Primitive(1);
            for (int i = 0; i < numInvites; ++i) {
                GInvite invite = invites.at(i);
                GPrimitive inviteJson = new Primitive(2);
                writeInviteDetailed(invite, inviteJson, detailed);
                invitesJson.put(inviteJson);
            }
            ticketJson.put(Helpers.staticString("invites"), invitesJson);
        }

        // Add extra info for active tickets.
        boolean isActive = ticket.isActive();
        // Detailed output of an active ticket puts "id" again, even when it is empty, along with
        // the start, end and eta times that parseTicket reads back.
        if (detailed && isActive) {
            ticketJson.put(Helpers.staticString("id"), ticket.getId());
            ticketJson.put(Helpers.staticString("start_time"), ticket.getStartTime());
            ticketJson.put(Helpers.staticString("end_time"), ticket.getExpireTime());
            ticketJson.put(Helpers.staticString("eta"), ticket.getEta());
        }
        ticketJson.put(Helpers.staticString("state"), BrirotoTools.ticketStateEnumToString(ticket.getState()));

        // Unlike the other strings, source and code are skipped only when null, so an empty string
        // is still written.
        String source = priv.getSource();
        if (source != null) {
            ticketJson.put(Helpers.staticString("source"), source);
        }

        String code = ticket.getCode();
        if (code != null) {
            ticketJson.put(Helpers.staticString("code"), code);
        }
    }

    /**
     * Appends one entry per written ticket. For example, with three tickets of which only the
     * first is active, writeExpired false gives one entry and true gives three.
     */
    public static void writeTicketArrayFiltered(GArray<GTicket> tickets, GPrimitive ticketsJson, boolean writeExpired, boolean detailed) {
        int numTickets = tickets.length();
        for (int i = 0; i < numTickets; ++i) {
            GTicket ticket = tickets.at(i);
            boolean isActive = ticket.isActive();
            if (writeExpired || isActive) {
                GPrimitive ticketJson = CoreFactory.createPrimitive(2);
                writeTicketDetailed(ticket, ticketJson, detailed);
                ticketsJson.put(ticketJson);
            }
        }
    }

    public static void writeInvite(GInvite invite, GPrimitive inviteJson) {
        writeInviteDetailed(invite, inviteJson, false);
    }

    /**
     * The non-detailed form drops invite codes and counters, as well as the start, end and eta
     * times of active tickets.
     */
    public static void writeTicket(GTicket ticket, GPrimitive ticketJson) {
        writeTicketDetailed(ticket, ticketJson, false);
    }

    public static void writeTicketDetailed(GTicket ticket, GPrimitive ticketJson, boolean detailed) {
        writeTicketExtended(ticket, ticketJson, detailed, 0);
    }

    /**
     * Writes every ticket, active or not, in non-detailed form; CalendarEventsListMethod sends its
     * tickets this way.
     */
    public static void writeTicketArray(GArray<GTicket> tickets, GPrimitive ticketsJson) {
        writeTicketArrayFiltered(tickets, ticketsJson, true, false);
    }
}
