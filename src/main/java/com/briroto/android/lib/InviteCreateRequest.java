package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GClipboard;
import com.briroto.android.hal.GSmsListener;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Request that creates an invite on the server.
 */
class InviteCreateRequest extends BaseRequest
{
    /**
     * Invite delivery handler.
     */
    public static class InviteDelivery implements GCommon
    {
        /**
         * Constructor.
         *
         * @param briroto           Briroto engine.
         * @param ticket            Ticket.
         * @param invite            Invite.
         * @param listener          Optional listener to notify when operations complete.
         * @param baseEventId       Base event id to use for any notifications.
         * @param unavailableEventId Event id to use when the invite is not sent from the client.
         * @param successEventId    Event id to use for success.
         * @param failureEventId    Event id to use for failure.
         */
        public InviteDelivery(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite, GEventSink listener, int baseEventId, int unavailableEventId, int successEventId, int failureEventId)
        {
            // The event ids are passed through unchanged to m_listener as (base, result) pairs, so
            // the caller decides what each outcome means.
            m_briroto = briroto;
            m_ticket = ticket;
            m_invite = invite;
            m_listener = listener;
            m_baseEventId = baseEventId;
            m_unavailableEventId = unavailableEventId;
            m_successEventId = successEventId;
            m_failureEventId = failureEventId;
        }

        /**
         * Called when client side SMS operation completes.
         *
         * @param success Whether or not operation was successful.
         */
        public void completeSend(boolean success)
        {
            // Determine if briroto is started
            if (!m_briroto.isStarted())
            {
                // Nothing more to do
                return;
            }

            // Make sure the invite is still in the expected state
            if (2 != m_invite.getState())
            {
                return;
            }

            // Update overall invite status
            m_invite.completeClientSideSend(success);

            // Generate expected events
            if (null != m_listener)
            {
                m_listener.eventsOccurred(m_briroto, m_baseEventId, success ? m_successEventId : m_failureEventId, m_listener);
            }
        }

        /**
         * Initiates delivery of the invite.
         */
        public void deliver()
        {
            // Update invite status
            m_invite.setState(3);

            // Process invite based on type
            switch (m_invite.getType())
            {
                case 3:
                {
                    // Check if SMS is available
                    int status = m_briroto.canDeviceSendSms();
                    // With status 1 the device sends the SMS; with status 2 only "unavailable" is
                    // reported. Any other status posts no event and leaves the invite in state 3.
                    if (1 == status)
                    {
                        // Mark as client side send
                        m_invite.initiateClientSideSend();

                        // Attempt SMS send
                        SmsCallback callback = new SmsCallback(Helpers.wrapThis(this));
                        // A false return means the provider did not accept the request, so no
                        // callback will come. Failure is therefore completed and reported here
                        // directly.
                        if (!m_briroto.getSmsProvider().sendSms(m_invite.getAddress(), m_invite.getText(), callback))
                        {
                            // Complete the send
                            m_invite.completeClientSideSend(false);

                            // Generate expected events
                            if (null != m_listener)
                            {
                                m_listener.eventsOccurred(m_briroto, m_baseEventId, m_failureEventId, m_listener);
                            }
                        }
                    }
                    else if (2 == status)
                    {
                        // Generate expected events
                        if (null != m_listener)
                        {
                            m_listener.eventsOccurred(m_briroto, m_baseEventId, m_unavailableEventId, m_listener);
                        }
                    }
                    break;
                }
                
                case 9:
                {
                    // Access platform clipboard
                    GClipboard clipboard = HalFactory.createClipboard(m_briroto.getContextHolder().getContext());

                    // Copy the message, if any, followed by the invite url
                    if (Helpers.isEmpty(m_ticket.getMessage()))
                    {
                        clipboard.copy(m_invite.getUrl());
                    }
                    else
                    {
                        clipboard.copy(m_ticket.getMessage() + Helpers.staticString(" ") + m_invite.getUrl());
                    }

                    // Complete the send
                    m_invite.completeClientSideSend(true);

                    // Generate expected events
                    if (null != m_listener)
                    {
                        m_listener.eventsOccurred(m_briroto, m_baseEventId, m_successEventId, m_listener);
                    }
                    break;
                }

                case 11:
                {
                    GApplicationsManagerPrivate manager = (GApplicationsManagerPrivate) m_briroto.getApplicationsManager();
                    boolean success = manager.send(m_ticket, m_invite);
                    int eventId = success ? m_successEventId : m_failureEventId;

                    // Complete the send
                    m_invite.completeClientSideSend(success);

                    // Generate expected events
                    if (null != m_listener)
                    {
                        m_listener.eventsOccurred(m_briroto, m_baseEventId, eventId, m_listener);
                    }
                    break;
                }
                    
                // These types are not delivered from the client; the listener only receives the
                // unavailable event, and the invite's send is not completed here.
                case 4:
                case 5:
                case 6:
                case 8:
                case 10:
                {
                    // Generate expected events
                    if (null != m_listener)
                    {
                        m_listener.eventsOccurred(m_briroto, m_baseEventId, m_unavailableEventId, m_listener);
                    }
                    break;
                }

                // Any other type posts no event and leaves the invite in state 3.
                default:
                    break;
            }
        }

        /**
         * Briroto engine.
         */
        private GBrirotoPrivate m_briroto;

        /**
         * Master ticket.
         */
        private GTicketPrivate m_ticket;

        /**
         * Invite being sent.
         */
        private GInvitePrivate m_invite;

        /**
         * Event listener, if any, for notifications.
         */
        private GEventSink m_listener;

        /**
         * Base event id to use as source of notifications.
         */
        private int m_baseEventId;

        /**
         * Event id to use when the invite is not sent from the client.
         */
        private int m_unavailableEventId;

        /**
         * Event id to use for success notifications.
         */
        private int m_successEventId;

        /**
         * Event id to use for failure notifications.
         */
        private int m_failureEventId;
    }

    /**
     * SMS Callback handler.
     */
    private static class SmsCallback implements GSmsListener
    {
        /**
         * Constructor.
         *
         * @param delivery Associated delivery handler.
         */
        public SmsCallback(InviteDelivery delivery)
        {
            m_delivery = delivery;
        }

        @Override
        public void serviceNoLongerAvailable()
        {
            // Fail request
            m_delivery.completeSend(false);
        }

        @Override
        public void complete(boolean success, int requestId, String text, GCommon context)
        {
            // Complete send based on status
            m_delivery.completeSend(success);
        }

        /**
         * Associated delivery context.
         */
        private InviteDelivery m_delivery;
    }

    /**
     * Constructor.
     */
    public InviteCreateRequest()
    {
        // `response` is the BaseRequest field that receives the parsed HTTP response. It must
        // always point at m_parser, because process() reads the results from m_parser.
        m_parser = new ResponseParser();
        response = m_parser;
    }

    /**
     * Loads the state from the referenced invite.
     */
    public void loadFromInvite()
    {
        // Update invite state
        m_invite.setState(1);

        // Copy request params from invite; the server sends personal invites (account, e-mail,
        // group), and InviteDelivery delivers the others or hands them back to the app
        m_typeExternal = InviteImpl.isPersonalType(m_typeInternal = m_invite.getType());

        // For SMS, the engine decides whether the server sends it
        if (m_typeInternal == 3)
        {
            // For SMS the server sends only when the engine reports SMS as blocked; otherwise the
            // client sends it, through InviteDelivery.
            m_typeExternal = InviteImpl.isSmsBlocked(m_briroto);
        }

        // Copy invite params
        m_subtype = m_invite.getSubtype();
        m_name = m_invite.getName();
        m_address = m_invite.getAddress();
        m_bot = m_invite.getCode();
        m_brand = m_invite.getBrand();
        m_visible = m_invite.isVisible();
        m_createOnly = m_invite.isCreateOnly();
        m_reference = m_invite.getReference();

        // Create-only invites are never sent by the server
        if (m_createOnly)
        {
            // This is applied last so it overrides both rules above. A create-only invite always
            // takes the m_createOnly branch in process().
            m_typeExternal = false;
        }
    }

    /**
     * Cancel HTTP request.
     */
    @Override
    public void cancel()
    {
        // Reset the parser
        response = m_parser = new ResponseParser();
    }

    /**
     * Return the HTTP post body for this request.
     *
     * @return Body or null for no body.
     */
    @Override
    public String post()
    {
        GTicketPrivate ticket = (GTicketPrivate) m_invite.getRequestTicket();
        if (null == ticket)
        {
            // Shouldn't happen...
            return null;
        }

        // If we previously generated the post body, use the cache
        if (!Helpers.isEmpty(m_post))
        {
            return m_post;
        }

        // Build up creation request
        GPrimitive request = new Primitive(2);

        // Duration and optional end time
        request.put(Helpers.staticString("duration"), ticket.getDurationRaw());
        long endTime = ticket.getExpireTime();
        // An end time of 0 means none is set, so "end_time" is left out and the server has only
        // the duration to go on.
        if (0 != endTime)
        {
            request.put(Helpers.staticString("end_time"), endTime);
        }

        // Optional welcome message
        String text = ticket.getMessage();
        if (!Helpers.isEmpty(text))
        {
            request.put(Helpers.staticString("message"), text);
        }

        // Optional destination
        GPlace destination = ticket.getDestination();
        if ((null != destination) && destination.hasLocation())
        {
            GPrimitive dest = new Primitive(2);
            dest.put(Helpers.staticString("lat"), destination.getLatitude());
            dest.put(Helpers.staticString("lng"), destination.getLongitude());
            String name = destination.getName();
            if (!Helpers.isEmpty(name))
            {
                dest.put(Helpers.staticString("name"), name);
            }
            request.put(Helpers.staticString("destination"), dest);
        }

        // Add invite array
        GArray<GInvite> invites = ticket.getInvites();
        int numInvites = invites.length();
        // The array lists every invite on the ticket, not just m_invite. Each entry always carries
        // "type" and "address"; "name" and "subtype" are added only when they are non-empty.
        if (numInvites > 0)
        {
            // Add all invites
            GPrimitive arr = new Primitive(1);
            for (int ii = 0; ii < numInvites; ++ii)
            {
                String value;
                GPrimitive inv = new Primitive(2);
                GInvite invite = invites.at(ii);
                inv.put(Helpers.staticString("type"), InviteImpl.typeToString(invite.getType()));
                inv.put(Helpers.staticString("address"), invite.getAddress());
                value = invite.getName();
                if (!Helpers.isEmpty(value))
                {
                    inv.put(Helpers.staticString("name"), value);
                }
                value = invite.getSubtype();
                if (!Helpers.isEmpty(value))
                {
                    inv.put(Helpers.staticString("subtype"), value);
                }
                arr.put(inv);
            }
            request.put(Helpers.staticString("invites"), arr);
        }

        // Pass on the disposition to the server
        request.put(Helpers.staticString("no_reply"), ticket.getRequestNoReply());

        // Pass on the current scenario to the server
        String scenario = ticket.getRequestScenario();
        if (null != scenario)
        {
            request.put(Helpers.staticString("scenario"), scenario);
        }

        // Convert to string and return
        m_post = JsonSerializer.toString(request, request.size() * 128);
        return m_post;
    }

    /**
     * Helper function for child classes to add variables to the url.
     *
     * @param   url     StringBuilder to append to.
     */
    public void appendBaseParams(StringBuilder url)
    {
    }

    /**
     * Helper function for child classes to add additional variables to the url.
     *
     * @param   url     StringBuilder to append to.
     */
    public void appendExtraParams(StringBuilder url)
    {
    }

    /**
     * Called after the invite was created successfully.
     */
    public void afterSuccess()
    {
    }

    /**
     * Processes HTTP response, if any.
     *
     * @return True if successfully processed, false if some error occurred.
     */
    @Override
    public boolean process()
    {
        ConfirmResult error = null;

        // Handle success path
        if (m_parser.result.equals("ok"))
        {
            // Check for required parameters
            if ((null != m_parser.code) &&
                (null != m_parser.url))
            {
                // Save the parameters
                m_invite.setCode(m_parser.code);
                m_invite.setUrl(m_parser.url);
                m_invite.setText(m_parser.text);
                m_invite.setCreatedTime(m_parser.created);

                // Determine if we are sending the message from the client or the server
                if (m_typeExternal)
                {
                    // Update the current state of the invite
                    m_invite.setState(m_parser.state);

                    // We are sending the message from the server, so just post event
                    if (null != m_listener)
                    {
                        m_listener.eventsOccurred(m_briroto, m_baseEventId, m_successEventId, m_listener);
                    }
                }
                else if (m_createOnly)
                {
                    m_invite.setState(3);
                    if (null != m_listener)
                    {
                        m_listener.eventsOccurred(m_briroto, m_baseEventId, m_unavailableEventId, m_listener);
                    }
                }
                else
                {
                    // We are sending the message from the client,
                    // so kick off some delivery action, and it will post the event
                    InviteDelivery del = new InviteDelivery(m_briroto, m_ticket, m_invite, m_listener, m_baseEventId, m_unavailableEventId, m_successEventId, m_failureEventId);
                    del.deliver();
                }

                // This runs only on success, after delivery has started; subclasses hook in here.
                afterSuccess();

                return true;
            }
        }

        // Handle error path
        int code = 1;
        if (m_parser.error.equals("invalid_linked_account_token"))
        {
            code = 8;
            // For either linked-account error the linked accounts are refreshed as well as
            // reported.
            m_briroto.getLinkedAccountsManager().refresh();
        }
        else if (m_parser.error.equals("not_linked"))
        {
            code = 7;
            m_briroto.getLinkedAccountsManager().refresh();
        }
        else if (m_parser.error.equals("error_ts0f"))
        {
            code = 10;
        }

        // Update the state of the invite
        m_invite.setState(7);

        // Save the error
        error = new ConfirmResult(code, m_parser.error, m_parser.errorDetail);
        m_invite.setError(error);

        // Notify of failure, if desired
        if (null != m_listener)
        {
            m_listener.eventsOccurred(m_briroto, m_baseEventId, m_failureEventId, m_listener);
        }

        return false;
    }

    /**
     * Returns the request method.
     *
     * @return  Request method type.
     */
    @Override
    public int methodType()
    {
        return 2;
    }

    /**
     * Returns the HTTP url for this request.
     *
     * @return  HTTP url.
     */
    @Override
    public boolean url(StringBuilder url)
    {
        // Create default url
        appendBaseParams(url);

        // Add common field
        url.append("?locale=").append(Platform.getLanguage());
        url.append("&region=").append(Platform.getRegion());

        // Add remaining fields
        url.append("&type=").append(InviteImpl.typeToString(m_typeInternal));
        if (m_typeExternal)
        {
            url.append("&send=server");
        }
        else
        {
            url.append("&send=client");
        }
        if (!Helpers.isEmpty(m_subtype))
        {
            url.append("&subtype=").append(Helpers.urlEncode(m_subtype));
        }
        if (!Helpers.isEmpty(m_address))
        {
            url.append("&address=").append(Helpers.urlEncode(m_address));
        }
        if (!Helpers.isEmpty(m_bot))
        {
            url.append("&bot=").append(Helpers.urlEncode(m_bot));
        }
        if (!Helpers.isEmpty(m_name))
        {
            url.append("&name=").append(Helpers.urlEncode(m_name));
        }
        if (m_visible)
        {
            url.append("&visible=all");
        }
        if (!Helpers.isEmpty(m_text))
        {
            // Pass same text along on each invite
            url.append("&text=").append(Helpers.urlEncode(m_text));
        }
        if (!Helpers.isEmpty(m_brand))
        {
            url.append("&brand=").append(Helpers.urlEncode(m_brand));
        }
        if (!Helpers.isEmpty(m_reference))
        {
            url.append("&reference=").append(Helpers.urlEncode(m_reference));
        }

        // Allow derived class to add any extra required fields if needed
        appendExtraParams(url);

        return true;
    }

    /**
     * Event listener to notify on completion.
     */
    protected GEventSink m_listener;

    /**
     * Base event id to use as source of notifications.
     */
    protected int m_baseEventId;

    /**
     * Event id to use when the invite is not sent from the client.
     */
    protected int m_unavailableEventId;

    /**
     * Event id to use when broadcasting success.
     */
    protected int m_successEventId;

    /**
     * Event id to use when broadcasting failure.
     */
    protected int m_failureEventId;

    /**
     * Invite reference.
     */
    protected GInvitePrivate m_invite;

    /**
     * Master ticket.
     */
    protected GTicketPrivate m_ticket;


    /**
     * Briroto interface.
     */
    protected GBrirotoPrivate m_briroto;

    /**
     * Type being invited as.
     */
    protected int m_typeInternal;

    /**
     * Whether or not type is handled by server or client.
     */
    private boolean m_typeExternal;

    /**
     * Name of user being invited, if any.
     */
    private String m_name;

    /**
     * Invite subtype.
     */
    protected String m_subtype;

    /**
     * Address such as a phone number or email address, if any.
     */
    protected String m_address;

    /**
     * Optional code of bot to associate with invite.
     */
    protected String m_bot;

    /**
     * Optional brand to associate with invite.
     */
    private String m_brand;

    /**
     * Optional branding or offer message.
     */
    protected String m_text;

    /**
     * Optional reference to include with invite.
     */
    protected String m_reference;

    /**
     * Whether or not the invite is visible to all.
     */
    private boolean m_visible;

    /**
     * Negotiates invite without sending or using an invite provider.
     */
    private boolean m_createOnly;

    /**
     * Invite response parser.
     */
    private ResponseParser m_parser;

    /**
     * Cached copy of request body.
     */
    private String m_post;

    /**
     * Response parser.
     */
    private static class ResponseParser extends JsonHandler
    {
        /**
         * Constructor.
         */
        public ResponseParser()
        {
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive prim)
        {
            // Process object data
            if (2 == depth)
            {
                if (key.equals("id"))
                {
                    // The invite id is normalized by TicketCode.cleanupInviteCode before it is
                    // stored as the code.
                    code = TicketCode.cleanupInviteCode(prim.ownString(true));
                }
                else if (key.equals("status"))
                {
                    state = InviteImpl.stateFromString(prim.getString(true));
                }
                else if (key.equals("url"))
                {
                    url = prim.ownString(true);
                }
                else if (key.equals("text"))
                {
                    // "text" is the only field read with ownString(false); every other string is
                    // read with true.
                    text = prim.ownString(false);
                }
                else if (key.equals("created"))
                {
                    created = prim.getLong();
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
            }
            else if (1 == depth)
            {
                if (key.equals("result"))
                {
                    result = prim.ownString(true);
                }
            }

            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // When the top-level object ends, this handler is popped, so nothing parsed after it
            // can change the fields.
            if (1 == depth)
            {
                // Pop result object
                stack.popHandler();
            }

            return true;
        }

        /**
         * Invite state.
         */
        public int state = 4;

        /**
         * Invite code.
         */
        public String code;

        /**
         * Invite url to send.
         */
        public String url;

        /**
         * Branding / informational text for invite.
         */
        public String text;

        /**
         * Timestamp of invite creation.
         */
        public long created = 0;
    }
}
