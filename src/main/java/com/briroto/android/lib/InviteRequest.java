package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Fetches one invite by code and applies the result either as a viewed ticket ("ticket_invite") or
 * as a request ticket ("ticket_request"), depending on the type field in the reply.
 */
class InviteRequest extends BaseApiEndpoint {
    protected GBrirotoPrivate      briroto;
    protected String               inviteCode;
    private GEventSink             listener;
    protected int                  eventCode;
    protected int                  successFlags;
    protected int                  errorFlags;
    private int                    flags;
    private GInvite                invite;

    protected boolean              limitEnabled;
    private boolean                fullTrail;
    private boolean                propertiesOnly;
    private boolean                trackOnView;
    protected long                 nextCursor;

    protected ResponseHandler      inviteResponse;

    //  ===================================================
    //
    //  Constructor
    //
    //  ===================================================

    public InviteRequest(GBrirotoPrivate briroto, String inviteCode, GEventSink listener, int flags, GInvite invite) {
        //  Save passed in data
        this.briroto = briroto;
        this.inviteCode = inviteCode;
        this.listener = listener;
        this.eventCode = 2;
        this.successFlags = 1;
        this.errorFlags = 2;
        this.flags = flags;
        this.invite = invite;

        //  Default to endpoint defaults
        limitEnabled = true;
        // Bit 1 of flags asks for properties only, which changes the URL to "/properties" and
        // skips viewing the ticket.
        propertiesOnly = (0 != (1 & flags));
        // Bit 2 of flags starts tracking the owner once the ticket has been viewed; it has no
        // effect when propertiesOnly is set.
        trackOnView = (0 != (2 & flags));
        nextCursor = 0;
        // When trimming is enabled, url() leaves out full_trail; otherwise it asks for the full
        // trail.
        fullTrail = briroto.getConfigPrivate().isTrackTrimmingEnabled();

        //  Create the response object
        inviteResponse = new ResponseHandler();
        // The base class parses into "response", so both fields must point at the same handler;
        // cancel() resets the pair together.
        response = inviteResponse;
    }

    /**
     * Stamps this invite code as the reference on every invite of the ticket. A null invites array
     * counts as zero invites.
     */
    protected void applyReference(GTicketPrivate ticket) {
        GArray<GInvite> invites = ticket.getInvites();
        int inviteCount = ((null != invites) ? invites.length() : 0);

        for (int ii = 0; ii < inviteCount; ++ii) {
            GInvitePrivate invite = (GInvitePrivate)invites.at(ii);
            invite.setReference(inviteCode);
        }
    }

    /**
     * Always returns false, so process() reports failure even after the listener has been told.
     */
    protected boolean notifyFailure() {
        if (null != listener) {
            listener.eventsOccurred(briroto, eventCode, errorFlags, inviteCode);
        }

        return false;
    }

    //  ===================================================
    //
    //  Implementation
    //
    //  ===================================================

    protected boolean handleTicketRequest() {
        //  Get shared data sources
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();

        //  Extract data from the response
        InviteJsonHandler requestHandler = inviteResponse.requestHandler;
        GUserPrivate user = requestHandler.user;
        GTicketPrivate ticket = requestHandler.ticket;

        // The ticket is keyed by the invite code that was requested, not by anything read from the
        // reply.
        ticket.setCode(inviteCode);

        String reference = requestHandler.reference;
        // An empty reference from the server leaves any existing ticket reference untouched.
        if (!Helpers.isEmpty(reference)) {
            ticket.setReference(reference);
        }

        // This runs after the ticket reference is set, so the ticket's own reference and its
        // invites' references both come from this request.
        applyReference(ticket);

        //  Create the updated user object and apply the new state
        user = userManager.resolveUser(user);

        UserTicket userProperties = new UserTicket(user, ticket, invite);
        briroto.eventsOccurred(briroto, 1, 2097152, userProperties);

        return true;
    }

    /**
     * Handles a viewed ticket: it updates the owner's location, forces the id and code to the
     * invite code, attaches any reply ticket, then either announces properties or stores the
     * ticket.
     */
    protected boolean handleTicketInvite() {
        //  Get shared data sources
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();

        //  Extract data from the response
        TicketResponseHandler inviteHandler = inviteResponse.inviteHandler;

        //  Extract data from the response
        GUserPrivate user = inviteHandler.owner;
        GTicketPrivate ticket = inviteHandler.ticket;

        //  Notify the user object if they sent us a location
        GTrackPrivate track = (GTrackPrivate)ticket.getTrack();
        // An empty track leaves the user's last known location unchanged.
        if (track.length() > 0) {
            //  Set the last location for the user
            user.setLocation((GLocation)track.getLocationsRaw().getLast());
        }

        ticket.setCode(inviteCode);

        //  The ticket id in an invite endpoint is the invite code
        ticket.setId(inviteCode);

        //  Update the ticket state to what the client thinks it is
        long now = briroto.getTime();
        // Recomputes the ticket state from the client clock, so state is consistent with local
        // time rather than server time.
        ticket.updateState(now);

        //  Add the reply ticket (if available)
        GTicketPrivate replyTicket = inviteHandler.replyTicket;
        if (null != replyTicket) {
            applyReference(replyTicket);
            ticket.setRequestTicket(replyTicket);
        }

        String reference = inviteHandler.reference;
        if (!Helpers.isEmpty(reference)) {
            ticket.setReference(reference);
        }

        //  Create the updated user object and apply the new state
        user = userManager.resolveUser(user);
        // If the user cannot be resolved, nothing is stored or fired, yet the request still counts
        // as a success.
        if (null == user) {
            return true;
        }

        UserTicket userProperties = new UserTicket(user, ticket, invite);
        if (propertiesOnly) {
            // A properties-only fetch carries no continuation, so the paging cursor is cleared.
            ticket.setNext(0);

            //  Nothing to fire if the user already has this ticket
            if (null != user.findTicketByInviteCode(inviteCode)) {
                return true;
            }

            //  Let the system know the user modified
            briroto.eventsOccurred(briroto, 1, 1048576, userProperties);
        } else {
            //  Save off the user properties
            userManager.viewTicket(userProperties);

            //  Start tracking if we should based on the given flags
            if (trackOnView) {
                // Looks the user up again after viewTicket, because tracking needs the instance
                // the manager now holds.
                GUser updatedUser = userManager.findUserByUserId(user.getId());
                if (null != updatedUser) {
                    userManager.startTracking(updatedUser);
                }
            }
        }

        //  success
        return true;
    }

    //  ===================================================
    //
    //  Base Overloads
    //
    //  ===================================================

    @Override
    public void cancel() {
        //  Make sure the subtype objects get cleared out
        //  as well
        inviteResponse = new ResponseHandler();
        response = inviteResponse;
    }

    @Override
    public boolean process() {
        //  Did we succeed?
        boolean success = false;

        //  Check the result first
        if (inviteResponse.result.equals("ok")) {
            // The invite handler is checked first; when neither handler was created, success stays
            // false while the success event still fires.
            if (null != inviteResponse.inviteHandler) {
                success = handleTicketInvite();
            } else if (null != inviteResponse.requestHandler) {
                success = handleTicketRequest();
            }

            //  Notify success
            if (null != listener && 0 != successFlags) {
                listener.eventsOccurred(briroto, eventCode, successFlags, inviteCode);
            }
        } else {
            success = notifyFailure();
        }

        //  What should we return?
        return success;
    }

    @Override
    public boolean userAgent() {
        return true;
    }

    @Override
    public boolean url(StringBuilder url) {
        //  Make sure to include the invite code
        url.append("invites/");
        url.append(inviteCode);

        //  Now add the specific additional information
        //  based on the optional flags
        char end = '?';
        // In properties-only mode, limit and next are never sent.
        if (propertiesOnly) {
            url.append("/properties");
        } else {
            if (!limitEnabled) {
                url.append("?limit=0");
                end = '&';
            }
            if (0 != nextCursor) {
                url.append(end);
                url.append("next=");
                url.append(nextCursor);
                end = '&';
            }
        }
        //  full track param
        if (!fullTrail) {
            url.append(end);
            url.append("full_trail=true");
            end = '&';
        }

        // Returns true only if at least one query parameter was appended after a '?'. For example,
        // with limit off and the cursor at 0, the URL is "invites/<code>?limit=0" and the method
        // returns true.
        return ('&' == end);
    }

    public GTicket getTicket() {
        // Valid only after a "ticket_invite" reply; otherwise inviteHandler is null.
        return inviteResponse.inviteHandler.ticket;
    }

    //  ===================================================
    //
    //  Internal Classes
    //
    //  ===================================================

    protected static class ResponseHandler extends JsonHandler {
        public TicketResponseHandler inviteHandler;
        public InviteJsonHandler requestHandler;

        //  ===================================================
        //
        //  Json Parser Overloads
        //
        //  ===================================================

        @Override
        public boolean primitive(int depth, GJsonPrimitive primitive) {
            //  We only care about top level fields
            switch (depth) {
            // Depth 1 holds the envelope; depth 2 holds fields inside the response body, where
            // "type" picks which sub-handler takes over.
            case 1:
                if (key.equals("result")) {
                    result = primitive.ownString(true);
                }
                break;
            case 2:
                if (key.equals("type")) {
                    String type = primitive.getString(true);
                    if (type.equals("ticket_invite")) {
                        // The sub-handler is pushed at this depth so that it parses the rest of
                        // the body; this handler pops it again in endObject.
                        inviteHandler = new TicketResponseHandler(stack, depth);
                        stack.pushHandler(inviteHandler);
                    } else if (type.equals("ticket_request")) {
                        requestHandler = new InviteJsonHandler(stack, depth);
                        stack.pushHandler(requestHandler);
                    } else {
                        //  Invalid invite code
                        result   = Helpers.staticString("failure");
                        error    = Helpers.staticString("invite_code");
                        return true;
                    }
                } else if (key.equals("time")) {
                    time = primitive.getLong();
                } else if (key.equals("error")) {
                    error = primitive.ownString(true);
                } else if (key.equals("error_detail")) {
                    errorDetail = primitive.ownString(true);
                }
                break;
            }

            //  ALWAYS true
            return true;
        }

        @Override
        public boolean endObject(int depth) {
            //  One of the top level objects has ended
            if (1 == depth) {
                //  Unregister this handler
                stack.popHandler();
            }

            //  ALWAYS true
            return true;
        }
    }
}
