/*
 * Turns a ticket into URI query strings. Tickets, invites and places are first built as primitive
 * objects through CoreFactory, then serialized to JSON by JsonSerializer and URL-encoded, while
 * simple scalars are appended directly. generateUri writes unprefixed parameter names after a base
 * URI. The generateReturnUri overloads all delegate to the StringBuilder variant, which writes
 * gly_-prefixed names, always includes duration and remaining time, and adds each invite's url.
 * All members are static and share no state; invite conversion drops unsupported types and
 * recurses into request tickets through ticketToPrimitive.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

public class UrlGenerator 
{
    /**
     * Passing null through as null lets callers' isEmpty checks skip a parameter entirely when
     * invitesToPrimitive found no invites.
     */
    private static String toJsonString(GPrimitive prim) 
    {
        if (null == prim)
        {
            return null;
        }
        
        return JsonSerializer.toString(prim);
    }

    /**
     * Writes only fields that carry a value, so a ticket with nothing set yields an empty object.
     * Nested invites are serialized without urls. This is mutually recursive with
     * inviteToPrimitive through request tickets, so the nesting depth follows how deeply request
     * tickets are chained.
     */
    private static GPrimitive ticketToPrimitive(GTicketPrivate ticket)
    {
        // Object primitive
        GPrimitive prim = CoreFactory.createPrimitive(2);

        long duration = ticket.getDuration();
        // Zero and negative durations are left out of the object rather than written.
        if (duration > 0)
        {
            prim.put(Helpers.staticString("duration"), duration);
        }

        String message = ticket.getMessage();
        if (false == Helpers.isEmpty(message))
        {
            prim.put(Helpers.staticString("message"), message);
        }

        GPlace dest = ticket.getDestination();
        if (null != dest)
        {
            // A destination without a location is dropped completely, name included.
            if (dest.hasLocation())
            {
                GPrimitive destPrim = placeToPrimitive(dest);
                prim.put(Helpers.staticString("destination"), destPrim);
            }
        }

        String name = ticket.getName();
        if (false == Helpers.isEmpty(name))
        {
            prim.put(Helpers.staticString("name"), name);
        }
        
        GPrimitive invites = invitesToPrimitive(ticket, false);
        if (null != invites)
        {
            prim.put(Helpers.staticString("recipients"), invites);
        }
        
        return prim;
    }

    private static GPrimitive placeToPrimitive(GPlace place)
    {
        // Object primitive
        GPrimitive prim = CoreFactory.createPrimitive(2);

        String name = place.getName();
        if (false == Helpers.isEmpty(name))
        {
            prim.put(Helpers.staticString("name"), name);
        }

        // Coordinates are written unconditionally whenever this is called; only the name is
        // optional.
        prim.put(Helpers.staticString("latitude"), place.getLatitude());
        prim.put(Helpers.staticString("longitude"), place.getLongitude());
        
        return prim;
    }

    /**
     * Returns null, not an empty array, when the ticket has no invites, so callers can omit the
     * key. If every invite is rejected by inviteToPrimitive, the result is still a non-null empty
     * array.
     */
    private static GPrimitive invitesToPrimitive(GTicket ticket, boolean includeUrl)
    {
        GArray<GInvite> invites = ticket.getInvites();
        int count = invites.length();
        if (count == 0)
        {
            return null;
        }

        // Array primitive
        GPrimitive prim = CoreFactory.createPrimitive(1);
        
        for (int i = 0; i < count; i++)
        {
            // Each element must be a GInvitePrivate, or the cast throws ClassCastException.
            GPrimitive invPrim = inviteToPrimitive( (GInvitePrivate) invites.at(i), includeUrl);
            if (null != invPrim)
            {
                prim.put(invPrim);
            }
        }
        
        return prim;
    }

    private static GPrimitive inviteToPrimitive(GInvitePrivate invite, boolean includeUrl) 
    {
        // Object primitive
        GPrimitive inv = CoreFactory.createPrimitive(2);

        // Check whether or not this type of invite is supported currently
        int type = invite.getType();
        String name = invite.getName();
        String address = invite.getAddress();
        // The type decides which of name and address are written. Types 1, 2, 3 and 8 need an
        // address. Types 4, 5, 9 and 10 send neither. Type 6 sends whichever is present, type 7
        // needs a prefixed address, and type 11 adds subtype. Any other type makes the whole
        // invite null, so it is skipped.
        switch (type)
        {
            case 1:
            case 2:
            case 3:
            case 8:
            {
                // Address is required
                if (Helpers.isEmpty(address))
                {
                    return null;
                }
                inv.put(Helpers.staticString("address"), address);
                if (false == Helpers.isEmpty(name))
                {
                    inv.put(Helpers.staticString("name"), name);
                }
                break;
            }
            case 4:
            case 5:
            case 9:
            case 10:
            {
                // Neither name nor address is sent for these types
                break;
            }
            case 6:
            {
                if (false == Helpers.isEmpty(name))
                {
                    inv.put(Helpers.staticString("name"), name);
                }
                if (false == Helpers.isEmpty(address))
                {
                    inv.put(Helpers.staticString("address"), address);
                }
                break;
            }
            case 7:
            {
                if (Helpers.isEmpty(address))
                {
                    return null;
                }
                // Marks visibility in the address itself: a visible invite with address "abc"
                // becomes "#abc", and a hidden one becomes "!abc".
                address = "" + (invite.isVisible() ? '#' : '!') + address;
                inv.put(Helpers.staticString("address"), address);
                if (false == Helpers.isEmpty(name))
                {
                    inv.put(Helpers.staticString("name"), name);
                }
                break;
            }
            case 11:
            {
                String category = invite.getSubtype();
                if (false == Helpers.isEmpty(category))
                {
                    inv.put(Helpers.staticString("subtype"), category);
                }
                if (false == Helpers.isEmpty(name))
                {
                    inv.put(Helpers.staticString("name"), name);
                }
                if (false == Helpers.isEmpty(address))
                {
                    inv.put(Helpers.staticString("address"), address);
                }
                break;
            }
            default:
            {
                return null;
            }
        }

        // Reached only by the accepted types, since every rejected case returns before this point.
        inv.put(Helpers.staticString("type"), InviteImpl.typeToString(type));

        String brand = invite.getBrand();
        if (false == Helpers.isEmpty(brand))
        {
            inv.put(Helpers.staticString("brand"), brand);
        }
        
        String reference = invite.getReference();
        if (false == Helpers.isEmpty(reference))
        {
            inv.put(Helpers.staticString("reference"), reference);
        }
        
        // The request ticket, if any, must be a GTicketPrivate, or the cast throws. It is
        // serialized as a nested ticket object under "request".
        GTicketPrivate request = (GTicketPrivate) invite.getRequestTicket();
        if (null != request)
        {
            GPrimitive req = ticketToPrimitive(request);
            if (null != req)
            {
                inv.put(Helpers.staticString("request"), req);
            }
        }

        // Include the invite url only when asked to
        if (includeUrl)
        {
            // includeUrl is true only on the return-URI path; generateUri and nested tickets pass
            // false.
            String url = invite.getUrl();
            if (!Helpers.isEmpty(url))
            {
                inv.put(Helpers.staticString("url"), url);
            }
        }
        
        return inv;
    }

    public static boolean hasQueryStartBefore(String baseUri, int displacement)
    {
        int index = baseUri.indexOf('?');
        if ( (-1 != index) && (index < displacement) )
        {
            return true;
        }

        index = baseUri.indexOf('#');
        if ( (-1 != index) && (index < displacement) )
        {
            return true;
        }

        return false;
    }

    public static String generateUri(GTicket ticket, String src)
    {
        // The default base already opens a query, so the src parameter can follow it directly.
        return generateUri(ticket, Helpers.staticString("briroto3:?"), src);
    }

    /**
     * src is the only parameter written without a leading '&', and the base is appended verbatim.
     * With an empty src and a ticket of duration 60, the default base gives
     * "briroto3:?&duration=60".
     */
    public static String generateUri(GTicket ticket, String baseUri, String src)
    {
        StringBuilder builder = new StringBuilder(1024);
        
        // base uri
        if (false == Helpers.isEmpty(baseUri))
        {
            builder.append(baseUri);
        }

        // src
        if (false == Helpers.isEmpty(src))
        {
            builder.append("src=");
            builder.append(Helpers.urlEncode(src));
        }

        // recipients
        {
            GPrimitive invites = invitesToPrimitive(ticket, false);
            String str = toJsonString(invites);
            if (false == Helpers.isEmpty(str))
            {
                builder.append("&recipients=");
                builder.append(Helpers.urlEncode(str));
            }
        }
        
        // duration
        {
            // Written as a raw decimal number with no encoding, and only when positive.
            long num = ticket.getDuration();
            if (num > 0)
            {
                builder.append("&duration=");
                builder.append(num);
            }
        }

        // message
        {
            String str = ticket.getMessage();
            if (false == Helpers.isEmpty(str))
            {
                builder.append("&message=");
                builder.append(Helpers.urlEncode(str));
            }
        }

        // destination
        {
            GPlace dest = ticket.getDestination();
            if (null != dest)
            {
                if (dest.hasLocation())
                {
                    GPrimitive destPrim = placeToPrimitive(dest);
                    // Serialized the same way as the ticket's nested destination, then URL-encoded
                    // as a single value.
                    String str = toJsonString(destPrim);        
                    builder.append("&destination=");
                    builder.append(Helpers.urlEncode(str));
                }
            }
        }

        // name
        {
            String str = ticket.getName();
            if (false == Helpers.isEmpty(str))
            {
                builder.append("&name=");
                builder.append(Helpers.urlEncode(str));
            }
        }

        return builder.toString();
    }

    public static String generateReturnUri(GBriroto briroto, String baseUri, GTicket ticket, String event, String context)
    {
        // An empty base or a null ticket yields null rather than a bare parameter list.
        if (Helpers.isEmpty(baseUri) || (null == ticket))
        {
            return null;
        }

        StringBuilder builder = new StringBuilder(2048);
        
        // base uri
        builder.append(baseUri);

        // Depending on whether schema already has question, append & or ?
        boolean hasQuery = hasQueryStartBefore(baseUri, baseUri.length());
        generateReturnUri(briroto, builder, true, hasQuery ? '&' : '?', ticket, event, context);
        
        return builder.toString();
    }

    public static String generateReturnUri(GBriroto briroto, boolean leadingAmpersand, char divider, GTicket ticket, String event, String context)
    {
        StringBuilder builder = new StringBuilder(2048);
        // The caller picks the divider and whether to write it at all, so the result can be
        // spliced into a larger query.
        generateReturnUri(briroto, builder, leadingAmpersand, divider, ticket, event, context);
        return builder.toString();
    }

    /**
     * Appends to the caller's builder. The ticket must be non-null because it is not checked here.
     * When leadingAmpersand is false, gly_duration is written with no separator before it.
     */
    public static void generateReturnUri(GBriroto briroto, StringBuilder builder, boolean leadingAmpersand, char divider, GTicket ticket, String event, String context)
    {
        if (leadingAmpersand)
        {
            builder.append(divider);
        }
        
        // duration
        {
            // Unlike generateUri, duration is always written, even when it is 0 or negative.
            long num = ticket.getDuration();
            builder.append("gly_duration=");
            builder.append(num);
        }

        // remaining_time
        {
            // Uses the Briroto clock, so briroto must be non-null. An expired ticket is written as
            // 0.
            long num = getRemainingTime(briroto, ticket);
            builder.append("&gly_remaining=");
            builder.append(num);
        }

        // recipients
        {
            // This is the only call site that asks for invite urls.
            GPrimitive invites = invitesToPrimitive(ticket, true);
            String str = toJsonString(invites);
            if (false == Helpers.isEmpty(str))
            {
                builder.append("&gly_recipients=");
                builder.append(Helpers.urlEncode(str));
            }
        }
        
        // message
        {
            String str = ticket.getMessage();
            if (false == Helpers.isEmpty(str))
            {
                builder.append("&gly_message=");
                builder.append(Helpers.urlEncode(str));
            }
        }

        // destination
        {
            GPlace dest = ticket.getDestination();
            if (null != dest)
            {
                if (dest.hasLocation())
                {
                    GPrimitive destPrim = placeToPrimitive(dest);
                    String str = toJsonString(destPrim);        
                    builder.append("&gly_destination=");
                    builder.append(Helpers.urlEncode(str));
                }
            }
        }

        // event
        if (false == Helpers.isEmpty(event))
        {
            // event and context are optional trailing parameters, each URL-encoded and omitted
            // when empty.
            builder.append("&gly_event=");
            builder.append(Helpers.urlEncode(event));
        }

        // context
        if (false == Helpers.isEmpty(context))
        {
            builder.append("&gly_context=");
            builder.append(Helpers.urlEncode(context));
        }
    }

    /**
     * Milliseconds until the ticket expires by the Briroto clock, clamped at 0. For example,
     * expire 10000 and now 4000 gives 6000; an expired ticket gives 0.
     */
    private static long getRemainingTime(GBriroto briroto, GTicket ticket)
    {
        long etaMillis = ticket.getExpireTime();
        long remainingTime = etaMillis - briroto.getTime();
        if (remainingTime > 0)
        {
            return remainingTime;
        }

        // Return 0 if no remaining time
        return 0;
    }
}
