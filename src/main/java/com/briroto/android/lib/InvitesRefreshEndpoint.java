/*
 * Fetches invite updates for the current user and applies them to local tickets. InvitesResponse
 * is a streaming JSON handler that collects the result, refresh time, post-rate values, an
 * optional location profile and the invite objects by nesting level. When the result is "ok",
 * process() hands these to applyInviteRefresh. That method updates matching invites' view counts,
 * states and viewer lists, raises ticket events, rechecks watching state and passes on the post
 * rate. Settings that shape the URL are captured once in the constructor.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class InvitesRefreshEndpoint extends BaseApiEndpoint
{
    public InvitesRefreshEndpoint(GBrirotoPrivate briroto, boolean fullRefresh)
    {
        m_briroto = briroto;
        m_siblingsAllowed = briroto.areSiblingTicketsAllowed();
        m_viewersTracking = m_briroto.isInviteViewersTrackingEnabled();
        // response and m_invitesResponse refer to the same handler, so what the parser fills is
        // what process() reads.
        response = m_invitesResponse = new InvitesResponse(m_viewersTracking);
        m_lastInviteRefresh = m_briroto.getTicketProtocol().getLastInviteRefreshTime();
        m_fullRefresh = fullRefresh;
    }

    /**
     * Callbacks arrive with the JSON nesting level: level 1 holds the result, level 2 the other
     * top-level values, level 3 the loc_profile fields and level 4 the invite objects.
     */
    public static class InvitesResponse extends JsonHandler
    {
        public GVector<GInvitePrivate> invites;
        public long lastRefreshTime;
        public int postRate;
        public int postRateLimit;
        public boolean postRateHigh;
        public boolean refreshHistory;
        public LocationProfile locationProfile;

        public InvitesResponse(boolean viewersTracking)
        {
            m_tracksViewers = viewersTracking;
            invites = new GVector<GInvitePrivate>();
            lastRefreshTime = 0;
            postRate = 0;
            postRateLimit = 0;
            postRateHigh = false;
            refreshHistory = false;
        }

        @Override
        public boolean primitive(int level, GJsonPrimitive prim)
        {
            switch(level)
            {
                case 1:
                    if (key.equals("result"))
                    {
                        result = prim.ownString(true);
                    }
                    break;
                case 2:
                    if (key.equals("last_refresh"))
                    {
                        lastRefreshTime = prim.getLong();
                    }
                    else if (key.equals("post_rate"))
                    {
                        postRate = (int)prim.getLong();
                    }
                    else if (key.equals("post_rate_limit"))
                    {
                        postRateLimit = (int)prim.getLong();
                    }
                    else if (key.equals("post_rate_is_high"))
                    {
                        postRateHigh = prim.getBool();
                    }
                    else if (key.equals("refresh_history"))
                    {
                        refreshHistory = prim.getBool();
                    }
                    else if (key.equals("time"))
                    {
                        time = prim.getLong();
                    }
                    else if (key.equals("error"))
                    {
                        error = prim.ownString(true);
                    }
                    else if (key.equals("error_detail"))
                    {
                        errorDetail = prim.ownString(true);
                    }
                    break;
                case 3:
                    // Level-3 values are read only after a loc_profile pair has created a profile;
                    // before that they are ignored.
                    if (null != locationProfile)
                    {
                        if (key.equals("profile"))
                        {
                            int profile = LocationProfile.stringToEnum(prim.getString(true));
                            locationProfile.setProfile(profile);
                        }
                        else if (key.equals("mode"))
                        {
                            locationProfile.setMode((int)prim.getLong());
                        }
                        else if (key.equals("dist"))
                        {
                            locationProfile.setDistance(prim.getDouble());
                        }
                        else if (key.equals("accuracy"))
                        {
                            locationProfile.setAccuracy(prim.getDouble());
                        }
                        else if (key.equals("activity"))
                        {
                            locationProfile.setActivity((int)prim.getLong());
                        }
                        else if (key.equals("pause"))
                        {
                            locationProfile.setAutoPauseEnabled(prim.getBool());
                        }
                        else if (key.equals("source"))
                        {
                            locationProfile.setSource((int)prim.getLong());
                        }
                        else if (key.equals("freq"))
                        {
                            locationProfile.setFrequency((int)prim.getLong());
                        }
                        else if (key.equals("priority"))
                        {
                            locationProfile.setPriority((int)prim.getLong());
                        }
                    }
                    break;
                case 4: // Fields of an invite object
                    if (key.equals("id"))
                    {
                        String code = prim.ownString(true);
                        // The raw id passes through cleanupInviteCode before it is stored, so the
                        // stored code is the cleaned form.
                        invite.setCode(TicketCode.cleanupInviteCode(code));
                    }
                    else if (key.equals("ticket_id"))
                    {
                        String ticketId = prim.ownString(true);
                        invite.setTicketId(ticketId);
                    }
                    else if (key.equals("status"))
                    {
                        String status = prim.getString(true);
                        invite.setState(InviteImpl.stateFromString(status));
                    }
                    else if (prim.getType() == 2)
                    {
                        // Viewer counts are read only when the primitive's type is 2; a value of
                        // any other type leaves the count unchanged.
                        if (key.equals("viewers"))
                        {
                            invite.setViewers((int)prim.getLong());
                        }
                        else if (key.equals("viewing"))
                        {
                            invite.setViewing((int)prim.getLong());
                        }
                        else if (key.equals("last_view"))
                        {
                            invite.setLastViewTime(prim.getLong());
                        }
                    }
                    break;
            }

            return true;
        }

        @Override
        public boolean startPair(int level, String name)
        {
            // The key is kept so that the next primitive() call knows which field its value
            // belongs to.
            this.key = name;

            // "loc_profile": {
            if (2 == level)
            {
                if (key.equals("loc_profile"))
                {
                    locationProfile = new LocationProfile();
                }
            }
            else if (4 == level && m_tracksViewers)
            {
                if (key.equals("viewer_users"))
                {
                    // The pushed handler takes over parsing of this value; its collected result is
                    // applied when the enclosing invite object ends.
                    m_viewerUsersChanges = new JsonSerializer.PrimitiveHandler(stack, level);
                    stack.pushHandler(m_viewerUsersChanges);
                }
                else if (key.equals("viewing_users"))
                {
                    m_viewingUsersChanges = new JsonSerializer.PrimitiveHandler(stack, level);
                    stack.pushHandler(m_viewingUsersChanges);
                }
            }

            return true;
        }

        @Override
        public boolean startObject(int level)
        {
            // Start of an invite object
            if (level == 4)
            {
                invite = new InviteImpl();
                // Resetting here keeps viewer changes from a previous invite from being applied to
                // this one.
                m_viewerUsersChanges = null;
                m_viewingUsersChanges = null;
            }

            return true;
        }

        @Override
        public boolean endObject(int level)
        {
            // End of the response object
            if (1 == level)
            {
                // Popping at the end of the outermost object hands parsing back to the previous
                // handler.
                stack.popHandler();
            }
            // End of an invite object
            else if (level == 4)
            {
                applyInviteViewers(invite, m_viewerUsersChanges, m_viewingUsersChanges);
                m_viewerUsersChanges = null;
                m_viewingUsersChanges = null;

                // An invite missing its ticket id or code is dropped.
                if (invite.getTicketId() != null && invite.getCode() != null)
                {
                    invites.addElement(invite);
                }

                invite = null;
            }
            return true;
        }


        /*
         * Private data
         */
        private GInvitePrivate invite;
        private boolean m_tracksViewers;
        private JsonSerializer.PrimitiveHandler m_viewerUsersChanges;
        private JsonSerializer.PrimitiveHandler m_viewingUsersChanges;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/invites?only_views=true&since=");
        // A full refresh asks from time 0; otherwise it asks from the saved time, for example
        // "since=1500".
        builder.append(m_fullRefresh ? 0 : m_lastInviteRefresh);

        // This test uses the saved time even on a full refresh, so "&expired=true" is added
        // whenever a refresh time was ever stored.
        if (0 != m_lastInviteRefresh)
        {
            builder.append("&expired=true");
        }

        if (m_siblingsAllowed)
        {
            builder.append("&siblings=true");
        }

        if (m_viewersTracking)
        {
            builder.append("&viewers=true");
        }

        return true;
    }

    @Override
    public int shouldAdd(GApiEndpoint ep)
    {
        // Another invites refresh gives 4, a location append gives 3, and anything else gives 0.
        if (ep instanceof InvitesRefreshEndpoint)
        {
            return 4;
        }
        else if (ep instanceof AppendLocationRequest)
        {
            return 3;
        }

        return 0;
    }

    @Override
    public boolean process()
    {
        // Nothing is applied unless the result is "ok".
        boolean succeeded = m_invitesResponse.result.equals("ok");
        if (succeeded)
        {
            applyInviteRefresh(m_briroto, m_invitesResponse);
        }
        return succeeded;
    }

    @Override
    public void cancel()
    {
        // Both fields get a fresh handler, so any data parsed so far is discarded and process()
        // reads the new, empty response.
        response = m_invitesResponse = new InvitesResponse(m_viewersTracking);
    }

    private static void setViewerChanges(GInviteViewers viewers, JsonSerializer.PrimitiveHandler state)
    {
        // This does nothing if there is no handler, no viewer list, or no parsed result; otherwise
        // the parsed result is stored as pending changes.
        if (state != null && viewers != null)
        {
            GPrimitive prim = state.getResult();
            if (prim != null)
            {
                ((GInviteViewersPrivate)viewers).setChanges(prim);
            }
        }
    }

    public static void applyInviteViewers(GInvitePrivate invite,
                                          JsonSerializer.PrimitiveHandler viewerUsers,
                                          JsonSerializer.PrimitiveHandler viewingUsers)
    {
        // A viewer list is allocated only for the kinds that appeared in the invite.
        invite.allocateViewers(viewerUsers != null, viewingUsers != null);
        setViewerChanges(invite.getViewerUsers(), viewerUsers);
        setViewerChanges(invite.getViewingUsers(), viewingUsers);
    }

    private static GInviteViewer parseViewer(GPrimitive viewerState)
    {
        // Each viewer is built from its "user_id" and "last_viewed" fields.
        InviteViewer viewer = new InviteViewer(viewerState.getString(Helpers.staticString("user_id")),
                                               viewerState.getLong(Helpers.staticString("last_viewed")));
        return viewer;
    }

    public static void applyInviteViewerChanges(GBriroto briroto, GInvitePrivate src, GInvitePrivate dst)
    {
        applyViewerListChanges(briroto, (GInviteViewersPrivate)src.getViewerUsers(), (GInviteViewersPrivate)dst.getViewerUsers());
        applyViewerListChanges(briroto, (GInviteViewersPrivate)src.getViewingUsers(), (GInviteViewersPrivate)dst.getViewingUsers());
    }

    private static void applyViewerListChanges(GBriroto briroto, GInviteViewersPrivate src, GInviteViewersPrivate dst)
    {
        if (src == null || dst == null)
        {
            return;
        }

        GPrimitive changes = src.getChanges();
        if (changes == null)
        {
            return;
        }

        // Pending changes are cleared before they are applied, so the same changes are never
        // applied twice.
        src.setChanges(null);

        GPrimitive viewers;

        // An "all" list replaces the whole list and returns, so "started" and "stopped" are
        // ignored when "all" is present.
        viewers = changes.get(Helpers.staticString("all"));
        if (viewers != null)
        {
            dst.clearViewers(briroto);

            GArray<GPrimitive> array = viewers.getArray();
            for (int i = 0, s = array.length(); i < s; ++i)
            {
                GInviteViewer viewer = parseViewer(array.at(i));
                dst.addViewer(briroto, viewer);
            }

            return;
        }

        // Starts are added before stops are removed: {"started":[a],"stopped":[b]} adds a, then
        // removes b.
        viewers = changes.get(Helpers.staticString("started"));
        if (viewers != null)
        {
            GArray<GPrimitive> array = viewers.getArray();
            for (int i = 0, s = array.length(); i < s; ++i)
            {
                GInviteViewer viewer = parseViewer(array.at(i));
                dst.addViewer(briroto, viewer);
            }
        }

        viewers = changes.get(Helpers.staticString("stopped"));
        if (viewers != null)
        {
            GArray<GPrimitive> array = viewers.getArray();
            for (int i = 0, s = array.length(); i < s; ++i)
            {
                GInviteViewer viewer = parseViewer(array.at(i));
                dst.removeViewer(briroto, viewer);
            }
        }
    }

    public static void applyInviteRefresh(GBrirotoPrivate briroto, InvitesResponse response)
    {
        // A profile is applied only when the response contained loc_profile; profiles are enabled
        // first.
        if (null != response.locationProfile)
        {
            // Apply the location profile
            GLocationManager reporting = briroto.getLocationManager();
            reporting.enableProfiles(true);
            reporting.updateProfile(response.locationProfile);
        }

        // Only update the last refresh time when the server reported one.
        if (0 != response.lastRefreshTime)
        {
            briroto.getTicketProtocol().setLastInviteRefreshTime(response.lastRefreshTime);
        }

        // Tracks the latest new view time among this user's own tickets whose counts changed, for
        // example 250 when view times 100 and 250 come in.
        long groupViewTime = 0;
        GVector<GTicketPrivate> changedTickets = new GVector<GTicketPrivate>();
        GHistoryManagerPrivate history = (GHistoryManagerPrivate)briroto.getHistoryManager();
        for (int i = 0, s = response.invites.size(); i < s; ++i)
        {
            GInvitePrivate src = response.invites.elementAt(i);

            String ticketId = src.getTicketId();
            GTicketPrivate ticket = (GTicketPrivate)history.findTicketByTicketId(ticketId);
            // Invites for an unknown ticket are skipped in this pass; the ticket is requested from
            // the server instead.
            if (ticket == null)
            {
                // Unknown ticket: request it from the server.
                ticket = new TicketImpl(false);
                ticket.setId(ticketId);
                briroto.getTicketProtocol().refreshTicket(ticket, true);
                continue;
            }

            // An invite whose code is not on the ticket is ignored.
            GInvitePrivate dst = (GInvitePrivate)ticket.findInviteByCode(src.getCode());
            if (dst != null)
            {
                long newViewTime = src.getLastViewTime();
                int newViewers = src.getViewers();
                int newViewing = src.getViewing();
                if ((dst.getLastViewTime() != newViewTime) ||
                    (dst.getViewers() != newViewers) ||
                    (dst.getViewing() != newViewing))
                {
                    dst.setLastViewTime(newViewTime);
                    dst.setViewers(newViewers);
                    dst.setViewing(newViewing);
                    // The contains check keeps each ticket in the list once, so its events fire
                    // once below.
                    if (!changedTickets.contains(ticket))
                    {
                        changedTickets.addElement(ticket);
                    }
                    if (ticket.isMine() && newViewTime > groupViewTime)
                    {
                        groupViewTime = newViewTime;
                    }
                }

                int state = src.getState();
                // A state of 0 is never applied; only states 4 and 8 raise an extra ticket event.
                if ((0 != state) && (dst.getState() != state))
                {
                    dst.setState(state);
                    if (4 == state)
                    {
                        ticket.eventsOccurred(briroto, 4, 8192, ticket);
                    }
                    else if (8 == state)
                    {
                        ticket.eventsOccurred(briroto, 4, 65536, ticket);
                    }
                }

                // Viewer-list changes are applied even when the counts did not change.
                applyInviteViewerChanges(briroto, src, dst);
            }
        }

        if (response.refreshHistory)
        {
            history.syncRefresh();
        }
        // This is called even when no own invite changed, passing 0.
        history.setLastViewTime(groupViewTime);

        for (int i = 0, s = changedTickets.size(); i < s; ++i)
        {
            GTicketPrivate ticket = changedTickets.elementAt(i);
            ticket.updateWatchingState();
            ticket.eventsOccurred(briroto, 4, 16384, ticket);
            briroto.eventsOccurred(briroto, 1, 131072, ticket);
        }

        // In addition, check the watching state of the remaining active tickets
        GArray<GTicket> tickets = history.getTickets();
        // The loop stops at the first inactive ticket, so any ticket after it in the history list
        // is not checked.
        for (int i = 0, s = tickets.length(); i < s; ++i)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
            if (!ticket.isActive())
            {
                break;
            }
            if (changedTickets.contains(ticket))
            {
                // Tickets already handled above are skipped, and removing them here shrinks the
                // list for later contains checks.
                changedTickets.removeElement(ticket);
            }
            else
            {
                if (ticket.updateWatchingState())
                {
                    ticket.eventsOccurred(briroto, 4, 16384, ticket);
                    briroto.eventsOccurred(briroto, 1, 131072, ticket);
                }
            }
        }

        // When no limit is reported it defaults to the rate: rate 30 with limit 0 passes 30 and
        // 30.
        if (0 != response.postRate)
        {
            if (0 == response.postRateLimit)
            {
                response.postRateLimit = response.postRate;
            }

            briroto.getServerPost().setServerPostRate(response.postRate, response.postRateLimit, response.postRateHigh);
        }
    }


    /*
     * Private data
     */
    private boolean    m_fullRefresh;
    private boolean    m_viewersTracking;
    private boolean    m_siblingsAllowed;
    private GBrirotoPrivate    m_briroto;
    private InvitesResponse m_invitesResponse;
    private long       m_lastInviteRefresh;
}
