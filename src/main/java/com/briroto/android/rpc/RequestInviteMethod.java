/*
 * Carries an invite request between two peers. call turns a user ticket into a message whose body
 * holds the sender (from), the invite code (invite) and the serialized ticket (request). If the
 * code matches a pending request on one of the user's cards, the message goes out only when
 * canReply allows it, and from then also carries that card's id. handle rebuilds the user and
 * ticket, stamps the code on the ticket, and copies any card id into the ticket data. It then
 * reports a group member event to the consumer sink. The protected methods let a subclass change
 * the code source, the flags and the reply check.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GGroupMemberPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class RequestInviteMethod
    implements GRpcMethod
{
    /**
     * Returns true when the ticket names no card members, or when one of them has the card's self
     * member id. Example: member ids a and b with self id b give true; only a gives false; a null
     * or empty list gives true.
     */
    private boolean isSelfIncluded(GCard card, GCardTicket ticket)
    {
        GArray<GCardMemberDescriptor> members = ticket.getCardMembers();
        String selfId = card.getSelfMember().getId();
        if ((members == null) || (0 == members.length())) {
            return true;
        }
        int count = members.length();
        for (int i = 0; i < count; ++i) {
            if (Helpers.safeEquals(members.at(i).getId(), selfId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every card of the card manager, then every member of each card, and returns the first
     * member whose request ticket has the given invite code. With no card manager or no match it
     * returns null.
     */
    private GCardMember findMemberByInviteCode(GBrirotoPrivate briroto, String code)
    {
        GCardManager mgr = briroto.getCardManager();
        if (mgr != null) {
            GArray<GCard> cards = mgr.getCards();
            int cardCount = cards.length();
            for (int j = 0; j < cardCount; ++j) {
                GArray<GCardMember> members = cards.at(j).getMembers();
                int memberCount = members.length();
                for (int i = 0; i < memberCount; ++i) {
                    GCardMember m = members.at(i);
                    GCardTicket t = m.getRequest();
                    if ((t != null) && (Helpers.safeEquals(t.getInviteCode(), code))) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Besides deciding, this writes card_id into from, and handle on the other side copies that
     * value into the received ticket. The key is written only when both checks pass.
     */
    protected boolean canReply(GBrirotoPrivate briroto, GCardMember member, GPrimitive from)
    {
        GCardManager mgr = briroto.getCardManager();
        GCard card = mgr.findCardByCardId(member.getCardId());
        if (!isSelfIncluded(card, member.getRequest())) {
            return false;
        }
        if (!card.shouldReply(member.getRequest())) {
            return false;
        }
        from.put(Helpers.staticString("card_id"), card.getId());
        return true;
    }

    protected void setInviteCode(GTicketPrivate ticket, String code)
    {
        // The code also becomes the ticket id, so every ticket built from one invite code gets the
        // same id.
        ticket.setCode(code);
        ticket.setId(code);
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        // params holds briroto first and the user ticket at index 1.
        GUserTicket userTicket = (GUserTicket)(params.at(1));

        GPrimitive from = CoreFactory.createPrimitive(2);
        RpcUserCodec.writeUser(userTicket.getUser(), from, true);

        String code = getInviteCode((GTicketPrivate)(userTicket.getTicket()));
        // Without an invite code nothing is sent.
        if (null == code) {
            return;
        }

        GPrimitive invite = CoreFactory.createPrimitive(2);
        invite.put(Helpers.staticString("code"), code);
        GCardMember member = findMemberByInviteCode(briroto, code);
        // A code with no matching member is still sent, just without card_id in from; only a
        // matched member can be refused by canReply.
        if (null != member) {
            if (!canReply(briroto, member, from)) {
                return;
            }
        }

        GPrimitive request = CoreFactory.createPrimitive(2);
        RpcTicketCodec.writeTicket(userTicket.getTicket(), request);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put(Helpers.staticString("from"), from);
        body.put(Helpers.staticString("invite"), invite);
        body.put(Helpers.staticString("request"), request);
        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        // Each required part (from, request, invite and its code) is checked in turn, and a
        // message missing any of them is dropped without an event.
        GEventListener sink = RpcMessages.consumerUnpackSink(params);
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            return;
        }

        GPrimitive from = body.get(Helpers.staticString("from"));
        if (null == from) {
            return;
        }
        GUserPrivate user = LibFactory.createUser();
        RpcUserCodec.parseUser(user, from);

        GPrimitive request = body.get(Helpers.staticString("request"));
        if (null == request) {
            return;
        }
        GTicketPrivate t = LibFactory.createTicket(false);
        RpcTicketCodec.parseTicket(t, request);

        GPrimitive invite = body.get(Helpers.staticString("invite"));
        if (null == invite) {
            return;
        }
        String code = invite.getString(Helpers.staticString("code"));
        if (null == code) {
            return;
        }
        setInviteCode(t, code);

        // card_id is present only when the sender's canReply accepted a matching card; it is
        // stored in the ticket data under key 0L.
        GPrimitive cardId = from.get(Helpers.staticString("card_id"));
        if (null != cardId) {
            t.appendData(0L, Helpers.staticString("card_id"), cardId);
        }

        GGroupMemberPrivate groupMember = LibFactory.createGroupMember(user, t);

        // The flags come from an overridable method, so a subclass can report the same parsed
        // member as a different event while reusing all the parsing above.
        int eventFlags = getEventFlags();
        sink.eventsOccurred(null, 2, eventFlags, groupMember);
    }

    /**
     * Static so the name can be used without an instance; getName returns the same string.
     */
    public static String getMethodName()
    {
        return Helpers.staticString("request_invite");
    }

    @Override
    public String getName()
    {
        return getMethodName();
    }

    protected int getEventFlags()
    {
        return 16384;
    }

    protected String getInviteCode(GTicketPrivate ticket)
    {
        return ticket.getCode();
    }
}
