/*
 * Turns ticket, invite and property changes into server requests. start() stores the briroto
 * instance, its server poster and its corrected clock. The request methods use these fields, so
 * start() must come first, and stop() clears them. Property changes are built by prepareProperty
 * and its typed helpers as small objects holding a time, pid, name and value. Each call batches
 * its properties into one append job and sends nothing when the batch is empty. Clearing a
 * property sends an empty Primitive as its value.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

class TicketProtocolImpl implements GTicketProtocol {

    /*********************************************************************
     *
     *   GTicketProtocol implementation
     *
     *********************************************************************/

    @Override
    public void start(GBrirotoPrivate briroto) {
        // Resets the invite refresh time on each start, so getLastInviteRefreshTime returns 0
        // until setLastInviteRefreshTime is called again.
        m_briroto = briroto;
        m_serverPost = briroto.getServerPost();
        m_correctedTime = briroto.getCorrectedTime();
        m_lastInviteRefreshTime = 0;
    }

    @Override
    public void stop() {
        // Only the references are cleared and m_lastInviteRefreshTime is kept; request methods
        // need a new start() after this, since they dereference these fields.
        m_briroto = null;
        m_serverPost = null;
        m_correctedTime = null;
    }

    @Override
    public void refreshInvites() {
        // Uses the non-extended invite format.
        refreshInvites(false);
    }

    @Override
    public void refreshInvites(boolean useExtendedFormat) {
        m_serverPost.invokeEndpoint(new InvitesRefreshEndpoint(m_briroto, useExtendedFormat), true);
    }

    @Override
    public void addInvite(GTicketPrivate ticket, GInvitePrivate invite) {
        // An invite of type 0 is not sent. It gets state 8, the ticket raises an event with itself
        // as payload, and the method returns without touching the recipients manager.
        if (0 == invite.getType()) {
            invite.setState(8);
            ticket.eventsOccurred(m_briroto, 4, 65536, ticket);
            return;
        }

        // Trim the invite to be within the max name length
        int maxNameLength = m_briroto.getConfig().getMaximumNicknameLength();
        String name = invite.getName();
        // Names longer than the configured maximum nickname length are shortened before the invite
        // is recorded or sent, so the recipients manager and the server get the same name; null
        // names pass through.
        if ((null != name) && (name.length() > maxNameLength)) {
            // Name is too long, shorten it
            invite.setName(Helpers.substrlen(name, 0, maxNameLength));
        }

        // Add the invites
        m_briroto.getRecipientsManager().addRecipient(invite);

        // Invoke the create invite request
        m_serverPost.invokeEndpoint(new CreateInviteJob(ticket, invite, m_briroto), true);
    }

    @Override
    public void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite) {
        // Invoke the delete invite request
        m_serverPost.invokeEndpoint(new DeleteInviteJob(m_briroto, ticket, invite), true);
    }

    @Override
    public void updateInvite(GInvite invite) {
        // Invoke the update invite request
        m_serverPost.invokeEndpoint(new InviteUpdateRequest(m_briroto, invite), true);
    }

    @Override
    public void updateTicket(GTicket ticket, String message, GPlace destination) {
        GPrimitive appendData = new Primitive(1);
        // Message and destination share one timestamp from the corrected clock, and preparing them
        // also records the message with the messages manager and the place with the places
        // manager.
        long time = m_briroto.getCorrectedTime().getTime();
        if (!Helpers.isEmpty(message)) {
            appendData.put(prepareMessageProperty(time, message));
        }
        if (null != destination) {
            appendData.put(preparePlaceProperty(time, destination));
        }
        // An empty message together with a null destination sends nothing.
        if (appendData.size() > 0) {
            m_serverPost.invokeEndpoint(new TicketAppendJob(m_briroto, ticket.getId(), appendData), true);
        }
    }

    @Override
    public void updateTicketEta(GTicket ticket, int etaStatus, long etaArrivalTime, long etaTravelTime, int routeStatus, GTrack routePts) {
        long time = m_correctedTime.getTime();
        GPrimitive appendData = new Primitive(1);
        GHashtable<String, GPrimitive> priorityData = new GHashtable<String, GPrimitive>();
        // lowPriority stays true while the call only clears the ETA or route, and turns false once
        // a real ETA or route is added. For example, etaStatus 1 with travel time 300 and
        // routeStatus 0 sends an ETA plus an empty route at normal priority, while both statuses
        // at 0 send two empty values at low priority.
        boolean lowPriority = true;
        GPrimitive etaProp = null;
        GPrimitive routeProp = null;
        // Status 0 clears the ETA with an empty value; a positive status also needs a positive
        // travel time, and a negative status or a zero travel time leaves the ETA out entirely.
        if (etaStatus == 0) {
            etaProp = prepareProperty(time, 0, Helpers.staticString("eta"), new Primitive());
            appendData.put(etaProp);
        } else if ((etaStatus > 0) && (etaTravelTime > 0)) {
            etaProp = prepareEtaProperty(time, etaArrivalTime, etaTravelTime);
            appendData.put(etaProp);
            lowPriority = false;
        }
        // priorityData holds the same property objects keyed by name and is handed to the job
        // alongside the batch.
        if (null != etaProp) {
            priorityData.put(Helpers.staticString("eta"), etaProp);
        }
        // A positive route status with null points leaves the route out, just as a negative status
        // does.
        if (routeStatus == 0) {
            routeProp = prepareProperty(time, 0, Helpers.staticString("route"), new Primitive());
            appendData.put(routeProp);
        } else if ((routeStatus > 0) && (null != routePts)) {
            routeProp = prepareRouteProperty(time, routePts);
            appendData.put(routeProp);
            lowPriority = false;
        }
        if (null != routeProp) {
            priorityData.put(Helpers.staticString("route"), routeProp);
        }
        if (appendData.size() > 0) {
            // Unlike the other requests, this one passes false as the second argument and the
            // computed priority as a third.
            m_serverPost.invokeEndpoint(new TicketAppendJob(m_briroto, ticket.getId(), appendData, priorityData), false, lowPriority);
        }
    }

    @Override
    public void updateTicket(GTicketPrivate ticket) {
        // Invoke the update ticket/recipients request
        m_serverPost.invokeEndpoint(new TicketUpdateJob(m_briroto, ticket), true);
    }

    @Override
    public void deleteTicket(GTicket ticket) {
        m_serverPost.invokeEndpoint(new DeleteTicketTask(m_briroto, ticket), true);
    }

    @Override
    public void expireTicket(GTicketPrivate ticket) {
        // Invoke the expire ticket request
        TicketExpireRequest request = new TicketExpireRequest(m_briroto, ticket);
        m_serverPost.invokeEndpoint(request, true);
    }

    @Override
    public void appendCompleted(GTicketPrivate ticket) {
        // Log
        Debug.log(1, "[TicketProtocol.appendCompleted] Completing: " + Helpers.safeStr(ticket.getId()));

        // Mark ticket completed
        GPrimitive properties = new Primitive(1);
        // The completed flag is stamped with the ticket's expire time rather than the current
        // corrected time, and its value is a Primitive holding true.
        properties.put(prepareProperty(ticket.getExpireTime(), 0, Helpers.staticString("completed"), new Primitive(true)));
        TicketCompletionRequest request = new TicketCompletionRequest(m_briroto, ticket, properties);
        m_serverPost.invokeEndpoint(request, true);
    }

    @Override
    public void handoffTicket(GTicketPrivate ticket) {
        TicketOwnershipRequest request = new TicketOwnershipRequest(m_briroto,
                ticket,
                ticket.getProviderId(),
                ticket.getProviderData());
        m_serverPost.invokeEndpoint(request, true);
    }

    @Override
    public void appendData(GTicketPrivate ticket, long pid, String prop, GPrimitive val) {
        // Sends a single property, with the given pid and stamped with the current corrected time,
        // as its own append job.
        long now = m_briroto.getCorrectedTime().getTime();
        GPrimitive properties = new Primitive(1);
        properties.put(prepareProperty(now, pid, prop, val));
        TicketAppendJob job = new TicketAppendJob(m_briroto, ticket.getId(), properties);
        m_serverPost.invokeEndpoint(job, true);
    }

    @Override
    public void ownTicket(GTicketPrivate ticket) {
        m_serverPost.invokeEndpoint(new TakeOwnershipJob(m_briroto, ticket), true);
    }

    @Override
    public void setVisibility(GTicketPrivate ticket, GPrimitive visibility) {
        m_serverPost.invokeEndpoint(new SetVisibilityJob(m_briroto, ticket, visibility), true);
    }

    @Override
    public void refreshTicket(GTicketPrivate ticket, boolean extended) {
        TicketUpdateTask task = new TicketUpdateTask(m_briroto, ticket, extended);
        m_serverPost.invokeEndpoint(task, true);
    }

    @Override
    public void clearTicket(GTicket ticket, boolean message, boolean destination) {
        long time = m_correctedTime.getTime();
        GPrimitive properties = new Primitive(1);
        // Each flag adds an empty value for its property under one shared timestamp, and with both
        // flags false no request is made.
        if (message) {
            properties.put(prepareProperty(time, 0, Helpers.staticString("message"), new Primitive()));
        }
        if (destination) {
            properties.put(prepareProperty(time, 0, Helpers.staticString("destination"), new Primitive()));
        }

        if (properties.size() > 0) {
            TicketAppendJob task = new TicketAppendJob(m_briroto, ticket.getId(), properties);
            m_serverPost.invokeEndpoint(task, true);
        }
    }

    @Override
    public long getLastInviteRefreshTime() {
        return m_lastInviteRefreshTime;
    }

    @Override
    public void setLastInviteRefreshTime(long time) {
        m_lastInviteRefreshTime = time;
    }

    /*********************************************************************
     *
     *   Helper functions for constructing object data
     *
     *********************************************************************/

    /*! Prepare an ETA property for inclusion in a batched append operation
     *
     *  @param heard    Server time the property was generated
     *  @param eta_ts   Time of arrival
     *  @param eta      ETA
     *
     *  @return ETA property
     */
    @Override
    public GPrimitive prepareEtaProperty(long heard, long eta_ts, long eta) {
        // The value object carries the travel ETA under "eta" and the arrival time under "eta_ts",
        // and is wrapped with pid 0 under the property name "eta".
        GPrimitive eta_data = new Primitive(2);
        eta_data.put(Helpers.staticString("eta"), eta);
        eta_data.put(Helpers.staticString("eta_ts"), eta_ts);
        return prepareProperty(heard, 0, Helpers.staticString("eta"), eta_data);
    }

    /*! Prepare an Message property for inclusion in a batched append operation
     *
     *  @param heard    Server time the property was generated
     *  @param text     Message text
     *
     *  @return Message property
     */
    @Override
    public GPrimitive prepareMessageProperty(long heard, String text) {
        // The text is recorded with the messages manager as a side effect of preparing the
        // property, whether or not the property is later sent.
        m_briroto.getMessagesManager().addMessage(text);

        return prepareProperty(heard, 0, Helpers.staticString("message"), new Primitive(text));
    }

    /*! Prepare an Place property for inclusion in a batched append operation
     *
     *  @param heard    Server time the property was generated
     *  @param p    Destination place
     *
     *  @return Destination property
     */
    @Override
    public GPrimitive preparePlaceProperty(long heard, GPlace p) {
        // The place is recorded with the places manager before encoding, and its name is included
        // only when non-empty, so an unnamed place encodes as latitude and longitude alone.
        m_briroto.getPlacesManager().addPlace(p);

        GPrimitive dest_data = new Primitive(2);
        dest_data.put(Helpers.staticString("lat"), p.getLatitude());
        dest_data.put(Helpers.staticString("lng"), p.getLongitude());
        String name = p.getName();
        if (!Helpers.isEmpty(name)) {
            dest_data.put(Helpers.staticString("name"), name);
        }
        return prepareProperty(heard, 0, Helpers.staticString("destination"), dest_data);
    }

    /*! Prepare an Route property for inclusion in a batched append operation
     *
     *  @param heard    Server time the property was generated
     *  @param encoded  Track representing the route
     *
     *  @return Route property
     */
    @Override
    public GPrimitive prepareRouteProperty(long heard, GTrack encoded) {
        GPrimitive route_data = new Primitive(2);
        // The track is encoded to a points string by TrackCodec; source and distance are added
        // only when non-zero, and the casts require a track that implements GTrackPrivate.
        String points = TrackCodec.encodeTrack(encoded);
        route_data.put(Helpers.staticString("points"), points);
        int source = ((GTrackPrivate)encoded).getSource();
        if (0 != source) {
            route_data.put(Helpers.staticString("src"), new Primitive((long)source));
        }
        int distance = ((GTrackPrivate)encoded).getDistance();
        if (0 != distance) {
            route_data.put(Helpers.staticString("distance"), new Primitive((long)distance));
        }
        return prepareProperty(heard, 0, Helpers.staticString("route"), route_data);
    }

    @Override
    public GPrimitive prepareProperty(long heard, long pid, String name, GPrimitive value) {
        // The typed helpers and the request methods build their properties here, giving the shape
        // {t: heard, pid, n: name, v: value}; prepareProperty(1000, 0, "message", text) yields t
        // 1000, pid 0, n "message" and the text under v.
        GPrimitive result = new Primitive(2);
        result.put(Helpers.staticString("t"), heard);
        result.put(Helpers.staticString("pid"), pid);
        result.put(Helpers.staticString("n"), name);
        result.put(Helpers.staticString("v"), value);
        return result;
    }

    @Override
    public GPrimitive prepareTravelModeProperty(long heard, GTravelMode mode) {
        return prepareProperty(heard, 0, Helpers.staticString("travel_mode"), encodeTravelMode(mode));
    }

    @Override
    public void updateTravelMode(GTicketPrivate ticket, GTravelMode mode) {
        // Goes through appendData, so the mode is sent at the current corrected time with pid 0.
        appendData(ticket, 0, Helpers.staticString("travel_mode"), encodeTravelMode(mode));
    }

    /*********************************************************************
     *
     *   Internal helper functions
     *
     *********************************************************************/
    private GPrimitive encodeTravelMode(GTravelMode mode) {
        GPrimitive result;
        // A null mode and a mode value of 0 both encode as an empty Primitive, the value used
        // elsewhere to clear a property. Otherwise the mode is stored as its string form under
        // "type", with settings added only when present.
        if (null == mode) {
            result = new Primitive();
        } else {
            int modeValue = mode.getMode();
            if (modeValue == 0) {
                result = new Primitive();
            } else {
                result = new Primitive(2);
                result.put(Helpers.staticString("type"), TravelModeImpl.modeToString(modeValue));
                GPrimitive settings = mode.getSettings();
                if (null != settings) {
                    result.put(Helpers.staticString("settings"), settings);
                }
            }
        }
        return result;
    }

    /*********************************************************************
     *
     *   Private members
     *
     *********************************************************************/
    private GBrirotoPrivate         m_briroto;
    private GServerPost             m_serverPost;
    private GCorrectedTime          m_correctedTime;
    /**
     * Read and written only through its getter and setter, and reset to 0 by start().
     */
    private long                    m_lastInviteRefreshTime;
}
