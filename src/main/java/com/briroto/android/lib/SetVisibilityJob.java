/*
 * Asks the server to change a ticket's location visibility, optionally with a context string. The
 * visibility primitive is read once in the constructor, url turns the stored values into the path
 * and query, and process counts the request as successful only when the parsed result equals "ok".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class SetVisibilityJob extends BaseRequest
{
    /**
     * Constructor.
     */
    public SetVisibilityJob(GBrirotoPrivate briroto, GTicket ticket, GPrimitive visibility)
    {
        // Initialize state
        _briroto = briroto;
        _ticket = (GTicketPrivate)ticket;
        _location = visibility.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION());
        // A missing context key leaves _context null, and url then leaves the context parameter
        // out of the query.
        _context = visibility.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_CONTEXT());
        // The inherited response and _response refer to one handler, so the fields parsed from the
        // reply reach process.
        response = _response = new ServerResponseHandler();
    }

    ////////////////////////////////////////////////////////////////////////
    // BaseRequest Methods
    ////////////////////////////////////////////////////////////////////////

    public void cancel()
    {
        // Reset state
        response = _response = new ServerResponseHandler();
    }

    public boolean url(StringBuilder buffer)
    {
        // Add id and endpoint
        buffer.append("tickets/");
        buffer.append(_ticket.getId());
        buffer.append("/set_visibility");

        // Add location state
        buffer.append("?location=");
        buffer.append(_location);

        // Valid context provided?
        if (_context != null) {
            // For example, ticket "t1", location "x" and context "work" give
            // tickets/t1/set_visibility?location=x&context=work; with no context the query ends
            // after location.
            buffer.append("&context=");
            buffer.append(Helpers.urlEncode(_context));
        }

        return true;
    }

    public int methodType()
    {
        return 2;
    }

    public boolean process()
    {
        // Check for success
        if (_response.result.equals("ok")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Visibility context.
     */
    private String _context;

    /**
     * Briroto instance.
     */
    private GBrirotoPrivate _briroto;

    /**
     * Location visibility state.
     */
    private String _location;

    /**
     * Response handler.
     */
    private ServerResponseHandler _response;

    /**
     * Ticket object visbility will be changed for
     */
    private GTicketPrivate _ticket;
}
