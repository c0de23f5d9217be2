package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Shared logic for encoding card invitees (invite_code, ticket_id, reference,
 * and invitees object) into a JSON body primitive.
 */
class CardInviteesEncoder {

    /**
     * Write invitees fields into the given body primitive.
     */
    public static void writeInvitees(GCardTicketPrivate cardTicket, GPrimitive body) {
        // Each optional field is written only when it is non-empty, so an empty invite code,
        // ticket id or reference leaves its key out of the body.
        String inviteCode = cardTicket.getInviteCode();
        if (!Helpers.isEmpty(inviteCode)) {
            body.put(Helpers.staticString("invite_code"), inviteCode);
        }

        GTicket ticket = cardTicket.getTicket();
        // A ticket without an id adds no ticket_id key.
        if (ticket != null) {
            String ticketId = ticket.getId();
            if (!Helpers.isEmpty(ticketId)) {
                body.put(Helpers.staticString("ticket_id"), ticketId);
            }
        }

        String reference = cardTicket.getReference();
        if (!Helpers.isEmpty(reference)) {
            body.put(Helpers.staticString("reference"), reference);
        }

        // Write the list of invitees.
        GPrimitive jsonInvitees = new Primitive(2);
        GArray<GCardMemberDescriptor> cardMembers = cardTicket.getCardMembers();
        // A null or empty member list is sent as type "all" rather than as an empty list, so an
        // empty list never reaches the server.
        if ((cardMembers != null) && (cardMembers.length() > 0)) {
            // Sent as a list.
            GPrimitive jsonMembers = CoreFactory.createPrimitive(1);
            int length = cardMembers.length();
            for (int ii = 0; ii < length; ++ii) {
                // Write out the list.
                GCardMemberDescriptor member = cardMembers.at(ii);
                GPrimitive jsonMember = CoreFactory.createPrimitive(2);
                // Each entry carries only the member id, and the members go out in array order.
                jsonMember.put(Helpers.staticString("member_id"), member.getId());
                jsonMembers.put(jsonMember);
            }

            // The entire list.
            jsonInvitees.put(Helpers.staticString("type"), Helpers.staticString("list"));
            jsonInvitees.put(Helpers.staticString("list"), jsonMembers);
        } else {
            // Just send the "all" tag.
            jsonInvitees.put(Helpers.staticString("type"), Helpers.staticString("all"));
        }
        body.put(Helpers.staticString("invitees"), jsonInvitees);
    }
}
