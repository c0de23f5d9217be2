/*
 * Asks the server to hand a ticket over to a named provider. The constructor captures the ticket
 * id and the invite-viewers tracking setting; url uses these for the path and an optional viewers
 * flag. post serializes the provider name and setup data into a JSON body. process reads the
 * parsed update result and, on "ok", may merge the returned ticket into the local one.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class TicketOwnershipRequest extends BaseRequest
{
    /**
     * Shares its object with the base class response field, so the parsed result can be read with
     * its concrete type.
     */
    private TicketUpdateTask.UpdateResultHandler response;

    // Passed values.
    protected GBrirotoPrivate briroto;
    private GTicketPrivate ticket;
    private String ticketId;
    private boolean viewersTrackingEnabled;
    private String providerName;
    private GPrimitive data;
    private String postBody;

    /**
     * Construct request.
     * @param briroto Briroto object.
     * @param ticket Ticket
     * @param providerName name of provider which will take ownership.
     * @param data setup information to hand on to the provider.
     */
    public TicketOwnershipRequest(GBrirotoPrivate briroto,
                                  GTicketPrivate ticket,
                                  String providerName,
                                  GPrimitive data)
    {
        this.briroto                = briroto;
        this.ticket                 = ticket;
        // The id and viewer setting are read once here, so later changes to the ticket or setting
        // do not alter the URL.
        this.ticketId               = (null == ticket) ? null : ticket.getId();
        this.viewersTrackingEnabled = briroto.isInviteViewersTrackingEnabled();
        this.providerName           = providerName;
        this.data                   = data;
        super.response = this.response = new TicketUpdateTask.UpdateResultHandler();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/")
        .append(ticketId)
        .append("/set_ownership?properties=true&invites=true");
        if (viewersTrackingEnabled) {
            url.append("&viewers=true");
        }

        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        // Built on first call and cached in postBody, so repeated calls return the same string.
        if (Helpers.isEmpty(postBody)) {
            GPrimitive doc = new Primitive(2);
            doc.put(Helpers.staticString("provider"), providerName);
            doc.put(Helpers.staticString("data"), data);
            postBody = JsonSerializer.toString(doc, 128);
        }

        return postBody;
    }

    @Override
    public boolean process()
    {
        // Any result other than "ok" yields false without touching the ticket. On success the
        // ticket must not be null, because its parent is read.
        if (response.result.equals("ok")) {
            if (null != ticket.getParent()) {
                // Only tickets with a parent get the returned data merged in.
                ticket.merge(response.responseHandler.ticket, briroto, true, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void cancel()
    {
        // Replaces the parsed state with a fresh handler, kept shared with the base class field.
        super.response = this.response = new TicketUpdateTask.UpdateResultHandler();
    }
}
