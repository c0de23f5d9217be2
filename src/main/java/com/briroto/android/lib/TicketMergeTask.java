/*
 * Invite request that merges a server's ticket response into a local ticket and its user.
 * handleTicketInvite compares each field of the response ticket with the local one, applies those
 * present or explicitly flagged in the response, and ORs one bit per changed area into a mask; a
 * non-zero mask is dispatched as a single type 4 event and makes the server post remember event
 * 8192. Failures take different paths for standalone tickets, which are dropped along with an
 * emptied standalone user, and for others, which are marked by state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GHashtable;

import java.util.Hashtable;

class TicketMergeTask extends InviteRequest
{
    /**
     *  Creation and initialize of new invite request.
     *  @param ticket Ticket for which we are getting the invite
     */
    public TicketMergeTask(GBrirotoPrivate briroto, GUserPrivate user, GTicketPrivate ticket, boolean limitEnabled)
    {
        // Call super
        super(briroto, ticket.getCode(), null, 0, null);

        // Remember ticket
        _user = user;
        _ticket = ticket;
        this.limitEnabled = limitEnabled;
        // The ticket's cursor decides in notifyFailure whether a failure is reported as an error
        // or only marks state 64.
        nextCursor = ticket.getNext();
    }

    @Override
    public boolean userAgent()
    {
        return false;
    }

    /**
     * Errors are handled exactly like failures.
     */
    protected boolean notifyError()
    {
        return notifyFailure();
    }

    @Override
    protected boolean notifyFailure()
    {
        // A standalone ticket is marked state 4, announced with code 2048 and removed from its
        // user; the user itself is removed from the standalone users once it has no active
        // standalone ticket left.
        if (_ticket.isStandalone())
        {
            _ticket.setState(4);
            _ticket.eventsOccurred(briroto, 4, 2048, _ticket);

            _user.removeTicket(_ticket);
            if (_user.getActiveStandalone() == null)
            {
                ((GUserManagerPrivate)briroto.getUserManager()).removeStandaloneUser(_user);
            }
        }
        else
        {
            // Other tickets report code 2048 only when the cursor is 0; with a cursor they move to
            // state 64 without an event.
            if (0 == nextCursor)
            {
                // Notify the ticket has issues.
                _ticket.setState(4);
                _ticket.eventsOccurred(briroto, 4, 2048, _ticket);
            }
            else
            {
                _ticket.setState(64);
            }
        }
        return false;
    }

    @Override
    protected boolean handleTicketInvite()
    {
        TicketResponseHandler response = inviteResponse.inviteHandler;

        GUserPrivate user = response.owner;
        GTicketPrivate ticket = response.ticket;

        // Read once so the track trim and the expiry check at the end use the same instant.
        final long now = briroto.getTime();

        // A user detached from briroto or a ticket without a parent is no longer tracked, so the
        // response is ignored but counted as handled.
        if (_user.getBriroto() == null || _ticket.getParent() == null)
        {
            return true;
        }

        // Merge in user from the response
        _user.merge(user, briroto);


        // Save the cursor from the last request
        _ticket.setNext(ticket.getNext());

        int ticketChangedMask = 0;

        // Times are only applied when non-zero and different, so a response without them never
        // resets the local values; both share bit 0x10.
        long startTime = ticket.getStartTime();
        if (startTime != 0 && _ticket.getStartTime() != startTime)
        {
            _ticket.setStartTime(startTime);
            ticketChangedMask |= 0x10;
        }

        long expireTime = ticket.getExpireTime();
        if (expireTime != 0 && _ticket.getExpireTime() != expireTime)
        {
            _ticket.setExpireTime(expireTime, true);

            ticketChangedMask |= 0x10;
        }

        // The has flags let a response clear a value: with the flag set and a null value, the
        // local value becomes null. The same holds for destination and for owner, which uses
        // hasApp.
        if (response.hasMessage || ticket.getMessage() != null)
        {
            _ticket.setMessage(ticket.getMessage());

            ticketChangedMask |= 0x20;
        }

        if (response.hasDestination || ticket.getDestination() != null)
        {
            _ticket.setDestination(ticket.getDestination());

            ticketChangedMask |= 0x40;
        }
        if (response.hasApp || ticket.getOwner() != null)
        {
            _ticket.setOwner(ticket.getOwner());

            ticketChangedMask |= 0x1000000;
        }

        // Process result data
        if (response.hasEta && ticket.getEtaRaw() == 0 && ticket.getRoute() == null)
        {
            _ticket.setEta(0, 0);
            _ticket.setRoute(null);

            // Notify case
            ticketChangedMask |= 0x300;
        }
        else
        {
            long etaTs = ticket.getEtaTs();
            long etaRaw = ticket.getEtaRaw();
            if (etaRaw != 0 && etaTs != 0)
            {
                _ticket.setEta(etaTs, etaRaw);

                ticketChangedMask |= 0x100;
            }

            GTrack route = ticket.getRoute();
            if (route != null)
            {
                _ticket.setRoute(route);

                ticketChangedMask |= 0x200;
            }
        }

        // Travel mode follows the same flag-or-value rule, with bit 0x400.
        if (response.hasTravelMode || ticket.getTravelMode() != null)
        {
            _ticket.setTravelMode(ticket.getTravelMode());

            ticketChangedMask |= 0x400;
        }

        // Merge in track
        GTrackPrivate otherTrack = (GTrackPrivate)ticket.getTrack();
        // Only a non-empty incoming track changes anything. With hasProperties the incoming
        // locations replace the local track and pending new locations are cleared; otherwise the
        // local track is trimmed, merged up to the incoming last time, and the last point from
        // before the merge is put at the front of the new locations so they join onto what was
        // already there.
        if (0 < otherTrack.length())
        {
            GTrackPrivate myTrack = (GTrackPrivate)_ticket.getTrack();

            if (response.hasProperties)
            {
                myTrack.setLocations(otherTrack.getLocationsRaw());

                myTrack.setNewLocations(null);
            }
            else
            {
                // Trim track and see if it is too long
                myTrack.trim(now, false, briroto.getConfig().getTrackTrimLength());

                // Get last location before merging
                GLocation lastBeforeMerge = null;
                if (0 < myTrack.length())
                {
                    lastBeforeMerge = myTrack.getLocationsRaw().getLast();
                }

                // Merge in updates
                myTrack.merge(otherTrack, otherTrack.getLocationsRaw().getLast().getTime());

                if (lastBeforeMerge != null)
                {
                    myTrack.getNewLocationsRaw().addFirst(lastBeforeMerge);
                }
            }

            // Notify case
            if (0 < myTrack.length())
            {
                // The user's location follows the newest track point after either path.
                _user.setLocation(myTrack.getLocationsRaw().getLast());
            }

            ticketChangedMask |= 0x80;
        }

        // Handle the new properties and set them to the ticket.
        int propertiesLen = response.properties.size();
        // Every property row is stored; any row named visibility also triggers visibilityChanged,
        // and one event with code 4194304 carries all rows.
        if (propertiesLen > 0)
        {
            for (int i = 0; i < propertiesLen; i++)
            {
                GDataRow property = response.properties.elementAt(i);

                _ticket.setPropertyData(property);

                // Notify visibility changes
                String name = property.getName();
                if (name.equals("visibility"))
                {
                    _ticket.visibilityChanged();
                }
            }

            // Dispatch our property changed event
            DataEventImpl event = new DataEventImpl(_ticket, response.properties);
            _ticket.eventsOccurred(briroto, 4, 4194304, event);
        }

        // Deal with removed rows
        int dataRowsLen = response.dataRows.size();
        // Data rows name properties to clear, matched by partner id and name, then announced
        // together with code 8388608.
        if (response.dataRows.size() > 0)
        {
            for (int i = 0; i < dataRowsLen; i++)
            {
                GDataRow dataRow = response.dataRows.elementAt(i);

                _ticket.clearProperty(dataRow.getPartnerId(), dataRow.getName());
            }

            // Dispatch our data rows changed event
            DataEventImpl event = new DataEventImpl(_ticket, response.dataRows);
            _ticket.eventsOccurred(briroto, 4, 8388608, event);
        }

        // Check for changes to the invites
        if (response.hasProperties)
        {
            // With hasProperties the invite list is a full snapshot: old and new are compared by
            // code, then all old invites are removed so the loop below re-adds the new set. For
            // old {A, B} and new {B, C}, C sets 0x2000 and A, left in the table, sets 0x8000.
            GArray<GInvite> oldInvites = _ticket.getInvites();
            int len = oldInvites.length();
            GArray<GInvite> tmp = ticket.getInvites();
            int tmpLen = tmp.length();

            if (len > 0)
            {
                if (tmpLen > 0)
                {
                    // Loop over the old invites
                    Hashtable<String, GInvite> tempTable = new GHashtable<String, GInvite>();
                    for (int i = 0; i < len; i++)
                    {
                        GInvite invite = oldInvites.at(i);
                        tempTable.put(invite.getCode(), invite);
                    }

                    // Go through the new invites
                    for (int i = 0; i < tmpLen; i++)
                    {
                        String code = tmp.at(i).getCode();
                        if (tempTable.containsKey(code))
                        {
                            // Exists in both old and new
                            tempTable.remove(code);
                        }
                        else
                        {
                            // Only exists in new
                            ticketChangedMask |= 0x2000;
                        }
                    }

                    if (tempTable.size() > 0)
                    {
                        // Any invites left are no longer present
                        ticketChangedMask |= 0x8000;
                    }
                }
                else
                {
                    // Invites were cleared
                    ticketChangedMask |= 0x8000;
                }
            }
            else if (tmpLen > 0)
            {
                // New invites added
                ticketChangedMask |= 0x2000;
            }

            _ticket.removeAllInvites();
        }

        // Add new invites to ticket
        GArray<GInvite> newInvites = ticket.getInvites();
        int newInvitesLen = newInvites.length();
        if (0 < newInvitesLen)
        {
            for (int i = 0; i < newInvitesLen; i++)
            {
                _ticket.addInviteCore(newInvites.at(i));
            }

            // Without a snapshot every incoming invite counts as added.
            if (!response.hasProperties)
            {
                ticketChangedMask |= 0x2000;
            }
        }


        // Remove invites from the ticket
        int invitesToRemoveLen = response.inviteList.length();
        if (invitesToRemoveLen > 0)
        {
            GInvite tmpInvite = null;
            for (int i = 0; i < invitesToRemoveLen; i++)
            {
                tmpInvite = response.inviteList.at(i);

                GInvite foundInvite = _ticket.findInviteByCode(tmpInvite.getCode());
                if (foundInvite != null)
                {
                    _ticket.removeInvite(foundInvite, false);
                }
            }

            // Set whenever removals were listed, even if none of the codes was found on the
            // ticket.
            ticketChangedMask |= 0x8000;
        }

        // Dispatch all ticket events
        if (0 != ticketChangedMask)
        {
            // All changes go out in one event; a new message plus new track points, for example,
            // gives 0x20 | 0x80 = 0xA0.
            _ticket.eventsOccurred(briroto, 4, ticketChangedMask, _ticket);
        }

        // Remember events for the server post
        if (0 != ticketChangedMask)
        {
            // The server post remembers event 8192 only when the mask shows a change.
            briroto.getServerPost().rememberEvents(8192);
        }

        // Update state if the ticket has expired
        if (_ticket.getExpireTime() < now)
        {
            // Update state
            _ticket.updateState(now);
        }

        // Always check for done
        if (ticket.isCompletedRaw())
        {
            _ticket.setCompleted();
        }

        // Returning true marks the response handled, as does the early return for a detached user
        // or ticket.
        return true;
    }

    protected GUserPrivate _user;
    protected GTicketPrivate _ticket;
}
