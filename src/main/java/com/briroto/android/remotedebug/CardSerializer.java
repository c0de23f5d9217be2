package com.briroto.android.remotedebug;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Builds the console messages ({source, level, text}) the debugger console shows: ticket cards,
 * platform events and log lines.
 */
class CardSerializer
{
    public static final String LEVEL_DEBUG   = "debug";
    public static final String LEVEL_LOG     = "log";
    public static final String LEVEL_INFO    = "info";
    public static final String LEVEL_WARNING = "warning";
    public static final String LEVEL_ERROR   = "error";

    /**
     * One line: the sender and the ticket's main attributes.
     */
    public static GPrimitive serializeTicketSummary(GUserTicket userTicket, boolean skipEmpty, GBrirotoPrivate briroto)
    {
        StringBuilder text = new StringBuilder(256);
        appendTicketHeader(text, userTicket, briroto);
        GTicket ticket = userTicket.getTicket();
        if (null != ticket)
        {
            GPrimitive attributes = CoreFactory.createPrimitive(1);
            DomAttributes.putTicketAttributes(ticket, attributes, false, skipEmpty);
            text.append(' ');
            appendAttributes(text, attributes, " ");
        }
        return createMessage(LEVEL_INFO, text.toString());
    }

    /**
     * The sender, then every ticket attribute, the destination and each invite, one per line.
     */
    public static GPrimitive serializeTicketDetails(GUserTicket userTicket, boolean skipEmpty, GBrirotoPrivate briroto)
    {
        StringBuilder text = new StringBuilder(1024);
        appendTicketHeader(text, userTicket, briroto);
        GTicket ticket = userTicket.getTicket();
        if (null != ticket)
        {
            GPrimitive attributes = CoreFactory.createPrimitive(1);
            DomAttributes.putTicketAttributes(ticket, attributes, true, skipEmpty);
            text.append("\n    ");
            appendAttributes(text, attributes, "\n    ");

            GPlace destination = ticket.getDestination();
            if (null != destination)
            {
                GPrimitive placeAttributes = CoreFactory.createPrimitive(1);
                DomAttributes.putPlaceAttributes(destination, placeAttributes, skipEmpty);
                text.append("\n  destination: ");
                appendAttributes(text, placeAttributes, " ");
            }

            GArray<GInvite> invites = ticket.getInvites();
            int count = (null == invites) ? 0 : invites.length();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive inviteAttributes = CoreFactory.createPrimitive(1);
                DomAttributes.putInviteAttributes(invites.at(i), inviteAttributes, true, skipEmpty);
                text.append("\n  invite: ");
                appendAttributes(text, inviteAttributes, " ");
            }
        }
        return createMessage(LEVEL_INFO, text.toString());
    }

    /**
     * A platform event: the listener type and the event bits in hex, and the class of the object
     * that came with it.
     */
    public static GPrimitive serializeEvent(int type, int code, Object data)
    {
        StringBuilder text = new StringBuilder(128);
        text.append("Event type=0x");
        text.append(Integer.toHexString(type));
        text.append(" code=0x");
        text.append(Integer.toHexString(code));
        if (null != data)
        {
            text.append(" data=");
            text.append(data.getClass().getSimpleName());
        }
        return createMessage(LEVEL_DEBUG, text.toString());
    }

    /**
     * A log line; the severity (Debug levels 1 to 6) picks the console level, and any higher
     * severity (a reply to a console command) shows as a plain log.
     */
    public static GPrimitive serializeLog(String text, int severity)
    {
        String level;
        if (severity <= 2)
        {
            // INFO and DUMP
            level = LEVEL_DEBUG;
        }
        else if (3 == severity)
        {
            // NOTICE
            level = LEVEL_INFO;
        }
        else if (4 == severity)
        {
            level = LEVEL_WARNING;
        }
        else if (severity <= 6)
        {
            // ERROR and CRITICAL
            level = LEVEL_ERROR;
        }
        else
        {
            level = LEVEL_LOG;
        }
        GPrimitive message = createMessage(level, text);
        message.put(Helpers.staticString("source"), Helpers.staticString("console-api"));
        return message;
    }

    /**
     * A console message of the given level whose source is "other" (not the console API).
     */
    public static GPrimitive createMessage(String level, String text)
    {
        GPrimitive message = CoreFactory.createPrimitive(2);
        message.put(Helpers.staticString("source"), Helpers.staticString("other"));
        message.put(Helpers.staticString("level"), level);
        message.put(Helpers.staticString("text"), (null == text) ? Helpers.emptyString() : text);
        return message;
    }

    private static void appendTicketHeader(StringBuilder text, GUserTicket userTicket, GBrirotoPrivate briroto)
    {
        text.append("Ticket");
        GUser user = userTicket.getUser();
        if (null != user)
        {
            text.append(" from ");
            text.append(user.getNickname());
        }
        GTicket ticket = userTicket.getTicket();
        if (null != ticket && ticket.getExpireTime() > 0)
        {
            // Remaining time in whole seconds, by the platform's clock; negative once expired.
            text.append(", remaining ");
            text.append((ticket.getExpireTime() - briroto.getTime()) / 1000);
            text.append(" s");
        }
        text.append(':');
    }

    /**
     * Appends the [name, value, ...] pairs of an attribute array as name=value.
     */
    private static void appendAttributes(StringBuilder text, GPrimitive attributes, String separator)
    {
        int size = attributes.size();
        for (int i = 0; i + 1 < size; i += 2)
        {
            if (i > 0)
            {
                text.append(separator);
            }
            text.append(attributes.getString(i));
            text.append('=');
            text.append(attributes.getString(i + 1));
        }
    }
}
