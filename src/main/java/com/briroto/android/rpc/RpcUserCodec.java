/*
 * Converts users to and from GPrimitive messages, using RpcTicketCodec for the tickets inside each
 * user and DrawableCodec for the avatar. parseUser reads an id, a name, a "tickets" list and an
 * optional avatar. writeUser writes the same keys, but at most one ticket, the active one, in
 * detailed form. writeUserArray filters users before calling writeUser and never writes avatars.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class RpcUserCodec {
    public static void parseUser(GUserPrivate user, GPrimitive userJson) {
        user.setId(userJson.getString(Helpers.staticString("id")));
        user.setNicknameCore(userJson.getString(Helpers.staticString("name")));

        // Each listed ticket is parsed into a fresh object from LibFactory.createTicket(true) and
        // added to the user in list order.
        GPrimitive ticketList = userJson.get(Helpers.staticString("tickets"));
        if (ticketList != null) {
            int n = ticketList.size();
            for (int i = 0; i < n; ++i) {
                GPrimitive ticketJson = ticketList.get(i);
                GTicketPrivate ticket = LibFactory.createTicket(true);
                RpcTicketCodec.parseTicket(ticket, ticketJson);
                user.addTicket(ticket);
            }
        }

        GPrimitive avatarJson = userJson.get(Helpers.staticString("avatar"));
        if (avatarJson != null) {
            // The avatar is applied only when its "data" string decodes to a drawable; otherwise
            // the user's existing avatar stays as it is. The object returned by getAvatar must be
            // a GImagePrivate for the cast to hold.
            GDrawable avatarData = DrawableCodec.decodeDrawable(avatarJson.getString(Helpers.staticString("data")));
            if (avatarData != null) {
                GImagePrivate avatar = (GImagePrivate) user.getAvatar();
                avatar.setDrawable(avatarData);
                avatar.setState(2);
            }
        }
    }

    /**
     * A null list leaves userList unchanged; each element becomes a new user from
     * LibFactory.createUser, appended in input order.
     */
    public static void parseUserList(GVector<GUser> userList, GPrimitive usersJson) {
        if (usersJson == null) {
            return;
        }
        int n = usersJson.size();
        for (int i = 0; i < n; ++i) {
            GPrimitive userJson = usersJson.get(i);
            GUserPrivate user = LibFactory.createUser();
            RpcUserCodec.parseUser(user, userJson);
            userList.addElement(user);
        }
    }

    public static void writeUser(GUser user, GPrimitive userJson, boolean writeAvatar) {
        String userId = user.getId();
        if (!Helpers.isEmpty(userId)) {
            userJson.put(Helpers.staticString("id"), userId);
        }

        String nickname = user.getNickname();
        if (!Helpers.isEmpty(nickname)) {
            userJson.put(Helpers.staticString("name"), nickname);
        }

        if (writeAvatar) {
            // The avatar key is left out when encoding yields null, so parseUser then keeps the
            // receiver's existing avatar.
            String imageData = DrawableCodec.encodeDrawable(user.getAvatar().getDrawable());
            if (imageData != null) {
                GPrimitive avatarJson = CoreFactory.createPrimitive(2);
                DrawableCodec.packImageData(imageData, avatarJson);
                userJson.put(Helpers.staticString("avatar"), avatarJson);
            }
        }

        // The active ticket is wrapped as a one-element "tickets" list, so parseUser reads it like
        // any other list. It is written in detailed form, so invite codes and, for an active
        // ticket, its times are included.
        GTicket activeTicket = user.getActive();
        if (activeTicket != null) {
            GPrimitive ticketsJson = CoreFactory.createPrimitive(1);
            GPrimitive ticketJson = CoreFactory.createPrimitive(2);
            RpcTicketCodec.writeTicketDetailed(activeTicket, ticketJson, true);
            ticketsJson.put(ticketJson);
            userJson.put(Helpers.staticString("tickets"), ticketsJson);
        }
    }

    public static void writeUserArray(GArray<GUser> users, GPrimitive usersJson, boolean includeExpired, long minExpireTime) {
        int n = users.length();
        for (int i = 0; i < n; ++i) {
            GUser user = users.at(i);
            if (user.isSelf()) {
                // Skip self.
                continue;
            }

            GTicket activeTicket = user.getActive();
            // Unless includeExpired is set, a user needs an active ticket that expires at or after
            // minExpireTime. For example, with minExpireTime 1000, expire times 1000 and 1500
            // pass, 999 fails, and a user with no active ticket is left out.
            if (includeExpired == true || (activeTicket != null && activeTicket.getExpireTime() >= minExpireTime)) {
                GPrimitive userJson = CoreFactory.createPrimitive(2);
                RpcUserCodec.writeUser(user, userJson, false);
                usersJson.put(userJson);
            }
        }
    }
}
