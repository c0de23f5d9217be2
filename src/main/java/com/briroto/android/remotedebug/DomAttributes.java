package com.briroto.android.remotedebug;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserPrivate;

/**
 * Fills the attributes of a DOM node: an array of name and value strings, in the form
 * [name1, value1, name2, value2, ...]. With skipEmpty, attributes without a value (a null or
 * empty string, or a location field the fix does not have) are left out; otherwise they are
 * given as "".
 */
class DomAttributes
{
    public static void putBrirotoAttributes(GBrirotoPrivate briroto, GPrimitive attributes, boolean skipEmpty)
    {
        put(attributes, "api_version", briroto.getApiVersionFull(), skipEmpty);
        put(attributes, "server", briroto.getBaseUrl(), skipEmpty);
        put(attributes, "brand", briroto.getBrand(), skipEmpty);
        put(attributes, "started", briroto.isStarted());
        put(attributes, "active", briroto.isActive());
        put(attributes, "sharing", briroto.isSharing());
        put(attributes, "time", briroto.getTime());
    }

    public static void putLocationAttributes(GLocation location, GPrimitive attributes, boolean skipEmpty)
    {
        put(attributes, "latitude", location.getLatitude());
        put(attributes, "longitude", location.getLongitude());
        put(attributes, "time", location.hasTime() ? Helpers.toString(location.getTime()) : null, skipEmpty);
        put(attributes, "altitude", location.hasAltitude() ? Float.toString(location.getAltitude()) : null, skipEmpty);
        put(attributes, "speed", location.hasSpeed() ? Float.toString(location.getSpeed()) : null, skipEmpty);
        put(attributes, "bearing", location.hasBearing() ? Float.toString(location.getBearing()) : null, skipEmpty);
        put(attributes, "h_accuracy", location.hasHAccuracy() ? Float.toString(location.getHAccuracy()) : null, skipEmpty);
        put(attributes, "v_accuracy", location.hasVAccuracy() ? Float.toString(location.getVAccuracy()) : null, skipEmpty);
        put(attributes, "provider", location.hasProvider() ? Integer.toString(location.getProvider()) : null, skipEmpty);
    }

    /**
     * The identity, state and times of the ticket; expanded adds its duration, message, ETA and
     * flags.
     */
    public static void putTicketAttributes(GTicket ticket, GPrimitive attributes, boolean expanded, boolean skipEmpty)
    {
        put(attributes, "id", ticket.getId(), skipEmpty);
        put(attributes, "code", ticket.getCode(), skipEmpty);
        put(attributes, "name", ticket.getName(), skipEmpty);
        put(attributes, "state", ticket.getState());
        put(attributes, "active", ticket.isActive());
        put(attributes, "start_time", ticket.getStartTime());
        put(attributes, "expire_time", ticket.getExpireTime());
        if (expanded)
        {
            put(attributes, "duration", ticket.getDuration());
            put(attributes, "message", ticket.getMessage(), skipEmpty);
            put(attributes, "eta", ticket.getEta());
            put(attributes, "mine", ticket.isMine());
            put(attributes, "completed", ticket.isCompleted());
            put(attributes, "visible", ticket.isVisible());
        }
    }

    public static void putPlaceAttributes(GPlace place, GPrimitive attributes, boolean skipEmpty)
    {
        put(attributes, "name", place.getName(), skipEmpty);
        put(attributes, "latitude", place.getLatitude());
        put(attributes, "longitude", place.getLongitude());
    }

    /**
     * The code, type, recipient and state of the invite; expanded adds its text, url, times and
     * viewer counts.
     */
    public static void putInviteAttributes(GInvite invite, GPrimitive attributes, boolean expanded, boolean skipEmpty)
    {
        put(attributes, "code", invite.getCode(), skipEmpty);
        put(attributes, "type", invite.getType());
        put(attributes, "name", invite.getName(), skipEmpty);
        put(attributes, "address", invite.getAddress(), skipEmpty);
        put(attributes, "state", invite.getState());
        if (expanded)
        {
            put(attributes, "subtype", invite.getSubtype(), skipEmpty);
            put(attributes, "text", invite.getText(), skipEmpty);
            put(attributes, "url", invite.getUrl(), skipEmpty);
            put(attributes, "created_time", invite.getCreatedTime());
            put(attributes, "last_view_time", invite.getLastViewTime());
            put(attributes, "viewers", invite.getViewers());
            put(attributes, "viewing", invite.getViewing());
        }
    }

    public static void putUserAttributes(GUserPrivate user, GPrimitive attributes, boolean skipEmpty)
    {
        put(attributes, "id", user.getId(), skipEmpty);
        put(attributes, "nickname", user.getNickname(), skipEmpty);
        put(attributes, "self", user.isSelf());
        put(attributes, "nickname_synced", user.isNicknameSynced());
        GImage avatar = user.getAvatar();
        put(attributes, "avatar", (null == avatar) ? null : avatar.getUrl(), skipEmpty);
        put(attributes, "avatar_synced", user.isAvatarSynced());
        GTicket active = user.getActive();
        put(attributes, "active_ticket", (null == active) ? null : active.getId(), skipEmpty);
    }

    private static void put(GPrimitive attributes, String name, String value, boolean skipEmpty)
    {
        if (Helpers.isEmpty(value))
        {
            if (skipEmpty)
            {
                return;
            }
            value = Helpers.emptyString();
        }
        attributes.put(Helpers.staticString(name));
        attributes.put(value);
    }

    private static void put(GPrimitive attributes, String name, long value)
    {
        attributes.put(Helpers.staticString(name));
        attributes.put(Helpers.toString(value));
    }

    private static void put(GPrimitive attributes, String name, double value)
    {
        attributes.put(Helpers.staticString(name));
        attributes.put(Double.toString(value));
    }

    private static void put(GPrimitive attributes, String name, boolean value)
    {
        attributes.put(Helpers.staticString(name));
        attributes.put(value ? "true" : "false");
    }
}
