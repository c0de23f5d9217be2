/*
 * Converts card data between the typed card, member, invite and ticket objects and the generic
 * keyed GPrimitive structures carried in RPC messages. Parse methods read keys from a primitive
 * into a private object that the caller supplies or that is freshly made by LibFactory or
 * BrirotoFactory. Pack methods write keys into a primitive the caller supplies. parseCards and
 * parseCard hand each list entry to parseCardMember or parseCardInvite, and packCard hands each
 * one to packCardMember or packCardInvite. Ticket destinations pass through RpcTicketCodec in both
 * directions, and the keys written on one side are the ones the other side reads.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicket;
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
import com.briroto.android.lib.GCardInvitePrivate;
import com.briroto.android.lib.GCardMemberDescriptorPrivate;
import com.briroto.android.lib.GCardMemberPrivate;
import com.briroto.android.lib.GCardPrivate;
import com.briroto.android.lib.GCardTicketPrivate;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GPlacePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.Primitive;

/**
 * Stateless: every member is static, and each method changes only the object or primitive passed
 * to it.
 */
class CardCodec
{
    /**
     * p must not be null, since getString is called on it directly. Missing "members" or "invites"
     * keys add nothing. Otherwise each array entry becomes one new object, appended in array
     * order, so a card packed with an empty or excluded list comes back with an empty collection.
     */
    public static void parseCard(GCardPrivate card, GPrimitive p)
    {
        GPrimitive temp;

        // id
        card.setId(p.getString(Helpers.staticString("id")));
        card.setTypeId(p.getString(Helpers.staticString("type_id")));
        card.setName(p.getString(Helpers.staticString("name")));

        temp = p.get(Helpers.staticString("members"));

        if(temp != null)
        {
            final int sz = temp.size();
            for(int i = 0; i < sz; ++i)
            {
                GPrimitive info = temp.get(i);
                // A fresh member per entry keeps entries from sharing state when the same card is
                // filled from many elements.
                GCardMemberPrivate member = LibFactory.createCardMember();
                CardCodec.parseCardMember(member, info);
                card.addMember(member);
            }
        }

        temp = p.get(Helpers.staticString("invites"));

        if(temp != null)
        {
            final int sz = temp.size();
            for(int i = 0; i < sz; ++i)
            {
                GPrimitive info = temp.get(i);
                GCardInvitePrivate invite = LibFactory.createCardInvite();
                CardCodec.parseCardInvite(invite, info);
                card.addInvite(invite);
            }
        }

    }

    /**
     * On the wire, type, name and address sit flat beside invite_id, but here they are gathered
     * into a separate GInvitePrivate attached with setInvite. The inviter is an optional nested
     * object carrying only member_id and user_id.
     */
    public static void parseCardInvite(GCardInvitePrivate invite, GPrimitive p)
    {
        invite.setId(p.getString(Helpers.staticString("invite_id")));
        invite.setCreatedTime(p.getLong(Helpers.staticString("created_time")));

        // The cast is needed because the setters used below exist only on the private interface.
        GInvitePrivate invite_info = (GInvitePrivate) BrirotoFactory.createInvite(6, null, null);

        invite_info.setType(BrirotoTools.inviteTypeStringToEnum(p.getString(Helpers.staticString("type"))));
        invite_info.setName(p.getString(Helpers.staticString("name")));
        invite_info.setAddress(p.getString(Helpers.staticString("address")));

        invite.setInvite(invite_info);

        GPrimitive in_inviter = p.get(Helpers.staticString("inviter"));

        if(in_inviter != null)
        {
            // The inviter descriptor is built with createCardMember and then used only through the
            // descriptor setters.
            GCardMemberDescriptorPrivate inviter = LibFactory.createCardMember();
            inviter.setId(in_inviter.getString(Helpers.staticString("member_id")));
            inviter.setUserId(in_inviter.getString(Helpers.staticString("user_id")));

            invite.setInviter(inviter);
        }

    }

    /**
     * A null p leaves cards as it was. Otherwise each element of p is parsed into a new card and
     * added, with nothing removed from cards first.
     */
    public static void parseCards(GVector<GCard> cards, GPrimitive p)
    {
        if (p == null)
        {
            return;
        }

        final int count = p.size();
        for(int i = 0; i < count; i++)
        {
            GPrimitive info = p.get(i);
            GCardPrivate card = LibFactory.createCard();
            parseCard(card, info);
            cards.addElement(card);
        }
    }

    /**
     * "ticket" and "request" share the invite_code and ticket_id fields and get tickets made with
     * different kind arguments. Only the request carries "invitees". Its "invitees" object is read
     * without a null check, so a request entry must include it.
     */
    public static void parseCardMember(GCardMemberPrivate member, GPrimitive p)
    {
        GPrimitive temp;

        member.setId(p.getString(Helpers.staticString("member_id")));
        member.setUserId(p.getString(Helpers.staticString("user_id")));

        temp = p.get(Helpers.staticString("ticket"));

        if(temp != null)
        {
            GCardTicketPrivate ticket = LibFactory.createCardTicket(1);

            ticket.setInviteCode(temp.getString(Helpers.staticString("invite_code")));
            ticket.setTicketId(temp.getString(Helpers.staticString("ticket_id")));

            member.setTicket(ticket);
        }

        temp = p.get(Helpers.staticString("request"));

        if(temp != null)
        {
            GCardTicketPrivate ticket = LibFactory.createCardTicket(2);

            ticket.setInviteCode(temp.getString(Helpers.staticString("invite_code")));
            ticket.setTicketId(temp.getString(Helpers.staticString("ticket_id")));

            GPrimitive invitees = temp.get(Helpers.staticString("invitees"));

            // This mirrors packCardMember: a non-empty descriptor list is sent with type "list",
            // while "all" (or any other type) leaves the request with no card members.
            if (Helpers.safeEquals(invitees.getString(Helpers.staticString("type")), Helpers.staticString("list")))
            {
                GPrimitive members = invitees.get(Helpers.staticString("members"));
                final int sz = members.size();
                for (int ii = 0 ; ii < sz; ++ii)
                {
                    GPrimitive info = members.get(ii);
                    // Only member_id is sent for each invitee, so these descriptors get no user
                    // id.
                    GCardMemberDescriptorPrivate descr = LibFactory.createCardMember();
                    descr.setId(info.getString(Helpers.staticString("member_id")));

                    ticket.addCardMember(descr);
                }
            }

            member.setRequest(ticket);
        }

    }

    /**
     * Duration, message and reference are read directly, and destination is optional. The place is
     * created at 0.0, 0.0 and then filled by RpcTicketCodec.parsePlace. It is attached only when
     * that call returns null; any other return drops it, and the ticket gets no destination.
     */
    public static void parseTicket(GTicketPrivate ticket, GPrimitive p)
    {
        ticket.setDuration(p.getLong(Helpers.staticString("duration")));
        ticket.setMessage(p.getString(Helpers.staticString("message")));
        ticket.setReference(p.getString(Helpers.staticString("reference")));

        GPrimitive di = p.get(Helpers.staticString("destination"));

        if(di != null)
        {
            GPlacePrivate destination = (GPlacePrivate) BrirotoFactory.createPlace(0.0,
                                                                                   0.0,
                                                                                   null);

            if(RpcTicketCodec.parsePlace(destination, di) == null)
            {
                ticket.setDestination(destination);
            }
        }

    }

    /**
     * id, type_id and name are always written. A members or invites list is written only when its
     * flag is true and the collection is non-empty. For example, include_members with zero members
     * writes no "members" key, and parseCard reads that as an empty list.
     */
    public static void packCard(GCardPrivate card, GPrimitive p, boolean include_members, boolean include_invites)
    {
        p.put(Helpers.staticString("id"), card.getId());
        p.put(Helpers.staticString("type_id"), card.getTypeId());
        p.put(Helpers.staticString("name"), card.getName());

        if (include_members)
        {
            GArray<GCardMember> members = card.getMembers();
            int num_members = members.length();

            if (num_members > 0)
            {
                // The single-argument put appends, so the entries keep the card's member order.
                GPrimitive members_list = new Primitive(1);

                for (int ii = 0 ; ii < num_members ; ++ii)
                {
                    GCardMember mem = members.at(ii);
                    GPrimitive mem_info = new Primitive(2);
                    packCardMember(mem, mem_info);
                    members_list.put(mem_info);
                }

                p.put(Helpers.staticString("members"), members_list);
            }
        }

        if (include_invites)
        {
            GArray<GCardInvite> invites = card.getInvites();
            int num_invites = invites.length();

            if (num_invites > 0)
            {
                GPrimitive invites_list = new Primitive(1);

                for (int ii = 0 ; ii < num_invites ; ++ii)
                {
                    GCardInvite invite = invites.at(ii);
                    GPrimitive inv_info = new Primitive(2);
                    packCardInvite(invite, inv_info);
                    invites_list.put(inv_info);
                }

                p.put(Helpers.staticString("invites"), invites_list);
            }
        }

    }

    /**
     * Writes only the id, type and name header, leaving out members and invites.
     */
    public static void packCardBasic(GCardPrivate card, GPrimitive p)
    {
        packCard(card, p, false, false);
    }

    /**
     * Flattens the nested invite's type, name and address into p beside invite_id, the shape
     * parseCardInvite expects. When there is no nested invite, those three keys are left out.
     */
    public static void packCardInvite(GCardInvite invite, GPrimitive p)
    {

        p.put(Helpers.staticString("invite_id"), invite.getId());
        p.put(Helpers.staticString("created_time"), invite.getCreatedTime());

        GInvite invite_info = invite.getInvite();

        if(invite_info != null)
        {
            p.put(Helpers.staticString("type"), BrirotoTools.inviteTypeEnumToString(invite_info.getType()));
            p.put(Helpers.staticString("name"), invite_info.getName());
            p.put(Helpers.staticString("address"), invite_info.getAddress());
        }

        GCardMemberDescriptor inviter = invite.getInviter();

        if(inviter != null)
        {
            GPrimitive inviter_info = new Primitive(2);

            inviter_info.put(Helpers.staticString("member_id"), inviter.getId());
            inviter_info.put(Helpers.staticString("user_id"), inviter.getUserId());

            p.put(Helpers.staticString("inviter"), inviter_info);
        }

    }

    /**
     * Each element is cast to GCardPrivate, so every card must be the private implementation.
     * Cards are packed basic and appended to p, so parsing this list back gives cards with no
     * members or invites.
     */
    public static void packCards(GArray<GCard> cards, GPrimitive p)
    {
        int num_cards = cards.length();

        for (int ii = 0 ; ii < num_cards; ++ii)
        {
            GCardPrivate card = (GCardPrivate) cards.at(ii);

            GPrimitive card_info = CoreFactory.createPrimitive(2);
            packCardBasic(card, card_info);

            p.put(card_info);
        }
    }

    /**
     * The member's ticket and request are written as nested objects only when present. A request
     * always gets an "invitees" object, whose type tells parseCardMember whether a members list
     * follows.
     */
    public static void packCardMember(GCardMember member, GPrimitive p)
    {

        p.put(Helpers.staticString("member_id"), member.getId());
        p.put(Helpers.staticString("user_id"), member.getUserId());

        GCardTicket ticket = member.getTicket();

        if(ticket != null)
        {
            GPrimitive ticket_info = new Primitive(2);

            ticket_info.put(Helpers.staticString("invite_code"), ticket.getInviteCode());
            ticket_info.put(Helpers.staticString("ticket_id"), ticket.getTicketId());

            p.put(Helpers.staticString("ticket"), ticket_info);
        }

        GCardTicket request = member.getRequest();

        if(request != null)
        {
            GPrimitive ticket_info = new Primitive(2);

            ticket_info.put(Helpers.staticString("invite_code"), request.getInviteCode());
            ticket_info.put(Helpers.staticString("ticket_id"), request.getTicketId());

            GPrimitive invitees_info = new Primitive(2);

            GArray<GCardMemberDescriptor> descriptors = request.getCardMembers();
            // Null descriptors count as zero, so both a null and an empty list produce type "all".
            final int sz = descriptors != null ? descriptors.length() : 0;
            if (sz > 0)
            {
                invitees_info.put(Helpers.staticString("type"), Helpers.staticString("list"));

                GPrimitive descriptors_info = new Primitive(1);

                for (int ii = 0 ; ii < sz; ++ii)
                {
                    GCardMemberDescriptor descriptor = descriptors.at(ii);

                    GPrimitive descriptor_info = new Primitive(2);
                    descriptor_info.put(Helpers.staticString("member_id"), descriptor.getId());

                    descriptors_info.put(descriptor_info);
                }

                invitees_info.put(Helpers.staticString("members"), descriptors_info);

            }
            else
            {
                invitees_info.put(Helpers.staticString("type"), Helpers.staticString("all"));
            }

            ticket_info.put(Helpers.staticString("invitees"), invitees_info);

            p.put(Helpers.staticString("request"), ticket_info);
        }

    }

    /**
     * Duration is always written. Message is written only when Helpers.isEmpty rejects it, and
     * reference whenever it is non-null, so an empty reference is still sent. The destination is
     * nested through RpcTicketCodec.writePlace.
     */
    public static void packTicket(GTicket ticket, GPrimitive p)
    {
        p.put(Helpers.staticString("duration"), ticket.getDuration());

        String message = ticket.getMessage();
        if(!Helpers.isEmpty(message))
        {
            p.put(Helpers.staticString("message"), message);
        }

        GPlace destination = ticket.getDestination();

        if(destination != null)
        {
            Primitive destination_struct = new Primitive(2);
            RpcTicketCodec.writePlace(destination, destination_struct);

            p.put(Helpers.staticString("destination"), destination_struct);
        }

        String reference = ticket.getReference();
        if(reference != null)
        {
            p.put(Helpers.staticString("reference"), reference);
        }

    }

}
