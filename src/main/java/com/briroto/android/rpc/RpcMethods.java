/*
 * Static entry points that name an RPC method and pack its arguments for a GRpcComponent. The
 * client calls mostly go through invoke, which drops the call when the component is null. The
 * server-side notifiers, the response senders and dismissNotification call the component directly,
 * the latter ones with a target connection. Calls without arguments pass null rather than an empty
 * array. Scalar values are wrapped with CoreFactory.createPrimitive, and int values are cast to
 * long first.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GTicketPrivate;

public class RpcMethods
{
    /**
     * The id is widened to long before wrapping. This method calls component.invoke directly
     * instead of going through the null-checking invoke helper, so component must be non-null
     * here.
     */
    public static void dismissNotification(GRpcComponent component, GBriroto briroto, int notificationId, String action)
    {
        GPrimitive anotificationId = CoreFactory.createPrimitive((long)notificationId);
        component.invoke(Helpers.staticString("dismiss_notification"),
            RpcMessages.packParameters(briroto, anotificationId, action));
    }

    public static void expireTicket(GRpcComponent component, GTicket ticket)
    {
        // A null ticket sends null parameters instead of calling getId on it.
        invoke(component, Helpers.staticString("expire_ticket"),
            ticket == null ? null : RpcMessages.packParameters(ticket.getId()));
    }

    public static void getCallLog(GRpcComponent component, long version)
    {
        // The version is wrapped as a long primitive and is the only parameter.
        invoke(component, Helpers.staticString("get_call_log"),
            RpcMessages.packParameters(CoreFactory.createPrimitive(version)));
    }

    public static void getCardDetails(GRpcComponent component, GCard card, boolean members, boolean updates)
    {
        // The parameter order is card, members flag, updates flag.
        invoke(component, Helpers.staticString("get_card_details"), RpcMessages.packParameters(card,
            CoreFactory.createPrimitive(members), CoreFactory.createPrimitive(updates)));
    }

    public static void getInviteAvatar(GRpcComponent component, GInvite invite)
    {
        // This returns before touching the object cache, which needs the component.
        if (component == null)
        {
            return;
        }
        // The object cache is checked first under the invite's avatar key. On a hit, the avatar is
        // set on the invite and event type 2, info 32 is raised locally, with no RPC. On a miss,
        // the avatar is requested from the provider.
        GImage avatar = (GImage)component.getObjectCache(null).extract(InviteAvatarMethod.buildAvatarKey(invite));
        if (avatar != null)
        {
            ((GInvitePrivate)invite).setAvatar(avatar);
            component.eventsOccurred(null, 2, 32, invite);
        }
        else
        {
            invoke(component, Helpers.staticString("get_invite_avatar"), RpcMessages.packParameters(invite));
        }
    }

    public static void getLocationUpdates(GRpcComponent component, String start, String end, String interval)
    {
        // start, end and interval are each wrapped as string primitives, in that order.
        invoke(component, Helpers.staticString("get_location_updates"), RpcMessages.packParameters(
                CoreFactory.createPrimitive(start),
                CoreFactory.createPrimitive(end),
                CoreFactory.createPrimitive(interval)
        ));
    }

    public static void getRecentTickets(GRpcComponent component, boolean active, boolean past)
    {
        invoke(component, Helpers.staticString("get_recent_tickets"), RpcMessages.packParameters(
            CoreFactory.createPrimitive(active), CoreFactory.createPrimitive(past)));
    }

    public static void getUserSnapshot(GRpcComponent component, GUser user, int cadence, int length, String sessionId)
    {
        // Only the user's id is sent, so user must be non-null; cadence and length are widened to
        // long.
        invoke(component, Helpers.staticString("get_user_snapshot"), RpcMessages.packParameters(
                user.getId(), CoreFactory.createPrimitive((long)cadence), CoreFactory.createPrimitive((long)length),
                CoreFactory.createPrimitive(sessionId))
        );
    }

    public static void getUsers(GRpcComponent component)
    {
        // Fixed arguments: a "standalone" string primitive followed by false.
        invoke(component, Helpers.staticString("get_users"), RpcMessages.packParameters(
                CoreFactory.createPrimitive(Helpers.staticString("standalone")),
                CoreFactory.createPrimitive(false)
        ));
    }

    public static void modifyTicket(GRpcComponent component, GTicket ticket, long duration)
    {
        // The ticket object is sent together with the duration as a long primitive.
        invoke(component, Helpers.staticString("modify_ticket"),
            RpcMessages.packParameters(ticket, CoreFactory.createPrimitive(duration)));
    }

    public static void requestToCard(GRpcComponent component, GCard card, GTicket ticket,
        GArray<GCardMemberDescriptor> memberList)
    {
        invoke(component, Helpers.staticString("request_to_card"), RpcMessages.packParameters(card, ticket, memberList));
    }

    public static void responseToRequestInvite(GRpcComponent component, GUserTicket ut, boolean accept)
    {
        // Only the ticket code and the accept flag are sent. The ticket must be a GTicketPrivate,
        // or this cast throws ClassCastException.
        GTicketPrivate ticket = (GTicketPrivate)ut.getTicket();
        invoke(component, Helpers.staticString("request_invite_response"),
            RpcMessages.packParameters(ticket.getCode(), CoreFactory.createPrimitive(accept)));
    }

    public static void responseToTicketInvite(GRpcComponent component, GUserTicket ut, boolean accept)
    {
        // The same two parameters as the request-invite response, but under a different method
        // name and without a cast.
        invoke(component, Helpers.staticString("ticket_invite_response"),
            RpcMessages.packParameters(ut.getTicket().getCode(), CoreFactory.createPrimitive(accept)));
    }

    public static void sendTicket(GRpcComponent component,
        GTicket ticket)
    {
        // The ticket object itself is packed, not its id.
        invoke(component, Helpers.staticString("send_ticket"), RpcMessages.packParameters(ticket));
    }

    public static void sendRequest(GRpcComponent component,
        GTicket ticket)
    {
        invoke(component, Helpers.staticString("send_request"), RpcMessages.packParameters(ticket));
    }

    public static void shareToCard(GRpcComponent component, GCard card, GTicket ticket)
    {
        invoke(component, Helpers.staticString("share_to_card"), RpcMessages.packParameters(card, ticket));
    }

    public static void stopSharingToCard(GRpcComponent component, GCard card)
    {
        invoke(component, Helpers.staticString("stop_sharing_to_card"), RpcMessages.packParameters(card));
    }

    public static void stopWatchingUser(GRpcComponent component, GUser user)
    {
        invoke(component, Helpers.staticString("stop_watching_user"), RpcMessages.packParameters(user.getId()));
    }

    public static void getCalendarEvents(GRpcComponent component)
    {
        // Argument-less calls such as this one pass null parameters.
        invoke(component, Helpers.staticString("get_calendar_events"), null);
    }

    public static void getCards(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_cards"), null);
    }

    public static void getFavorites(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_favorites"), null);
    }

    public static void getDestinations(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_destinations"), null);
    }

    public static void getPhoneFavorites(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_phone_favorites"), null);
    }

    public static void getPendingNotifications(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_pending_notifications"), null);
    }

    public static void getSelfUser(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_self_user"), null);
    }

    public static void getSharingState(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_sharing_state"), null);
    }

    public static void getSystemHealth(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_system_health"), null);
    }

    public static void getUserAvatar(GRpcComponent component, GUser user)
    {
        // Only the user's id is sent; a null user throws NullPointerException.
        invoke(component, Helpers.staticString("get_user_avatar"), RpcMessages.packParameters(user.getId()));
    }

    public static void getSocialTokens(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("get_social_tokens"), null);
    }

    public static void setBatteryForce(GRpcComponent component)
    {
        invoke(component, Helpers.staticString("set_battery_force"), null);
    }

    public static void sendConsumerLocationData(GRpcComponent component, GTicket ticket)
    {
        invoke(component, Helpers.staticString("consumer_location_data"), RpcMessages.packParameters(ticket));
    }

    //
    // Server-side notifiers.
    //

    public static void notifyOnRequestInvite(GRpcComponent component, GConnection connection,
        GBriroto briroto, GUserTicket userTicket)
    {
        // Connection-targeted overload: it reaches the given connection and skips the null check
        // done by invoke.
        component.invoke(connection, Helpers.staticString("request_invite"),
            RpcMessages.packParameters(briroto, userTicket));
    }

    public static void notifyOnTicketInvite(GRpcComponent component, GConnection connection,
        GBriroto briroto, GUserTicket userTicket)
    {
        component.invoke(connection, Helpers.staticString("ticket_invite"),
            RpcMessages.packParameters(briroto, userTicket));
    }

    //
    // Server->client response senders.
    //

    /// Standardized RPC error response.
    public static void sendErrorResponse(GRpcComponent component,
        GConnection connection,
        GArray<Object> parameters)
    {
        // The caller supplies the parameters fully packed, and they pass through unchanged.
        component.invoke(connection, Helpers.staticString("error_response"), parameters);
    }

    public static void sendFavoritesList(GRpcComponent component,
        GBriroto briroto, GConnection connection)
    {
        component.invoke(connection, Helpers.staticString("favorites_list"), RpcMessages.packParameters(briroto));
    }

    public static void sendInviteAvatar(GRpcComponent component, GBriroto briroto,
        GConnection connection, GInvite invite)
    {
        component.invoke(connection, Helpers.staticString("invite_avatar"),
            RpcMessages.packParameters(briroto, invite));
    }

    public static void sendSocialTokens(GRpcComponent component, GConnection client, GArray<Object> parameters)
    {
        // The parameters pass through unchanged, as with sendErrorResponse.
        component.invoke(client, Helpers.staticString("social_tokens_list"), parameters);
    }

    /**
     * Exec method, that doesn't depend on connection.
     */
    public static void invoke(GRpcComponent component, String methodName, GArray<Object> parameters)
    {
        // A null component silently drops the call instead of throwing.
        if (component == null)
        {
            return;
        }

        component.invoke(methodName, parameters);
    }
}
