package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GPrimitive;

/**
 * Ticket and invite operations against the server. The prepare methods build property values
 * stamped with a heard time.
 */
public interface GTicketProtocol
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void refreshInvites();
    /**
     * The no-argument form has no extended-format flag.
     */
    void refreshInvites(boolean useExtendedFormat);
    void addInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void updateInvite(GInvite invite);
    void updateTicket(GTicket ticket, String message, GPlace destination);
    /**
     * ETA values, route status and route points go together in one call.
     */
    void updateTicketEta(GTicket ticket, int etaStatus, long etaArrivalTime, long etaTravelTime, int routeStatus, GTrack routePts);
    void updateTicket(GTicketPrivate ticket);
    void deleteTicket(GTicket ticket);
    void expireTicket(GTicketPrivate ticket);
    void appendCompleted(GTicketPrivate ticket);
    void handoffTicket(GTicketPrivate ticket);
    void appendData(GTicketPrivate ticket, long pid, String prop, GPrimitive val);
    void ownTicket(GTicketPrivate ticket);
    void setVisibility(GTicketPrivate ticket, GPrimitive visibility);
    void refreshTicket(GTicketPrivate ticket, boolean extended);
    void clearTicket(GTicket ticket, boolean message, boolean destination);
    long getLastInviteRefreshTime();
    void setLastInviteRefreshTime(long time);
    /**
     * Each prepare method takes the heard time first and returns the property as a GPrimitive.
     */
    GPrimitive prepareEtaProperty(long heard, long eta_ts, long eta);
    GPrimitive prepareMessageProperty(long heard, String text);
    GPrimitive preparePlaceProperty(long heard, GPlace p);
    GPrimitive prepareRouteProperty(long heard, GTrack encoded);
    GPrimitive prepareProperty(long heard, long pid, String name, GPrimitive value);
    GPrimitive prepareTravelModeProperty(long heard, GTravelMode mode);
    void updateTravelMode(GTicketPrivate ticket, GTravelMode mode);
}
