/*
 * Parses a ticket response from streaming JSON events into a ticket, its owner, an optional reply
 * ticket, property and data rows, and a leftover invite list. The main handler reads a few
 * top-level keys and, for arrays or objects at depth 3, pushes a nested handler onto the shared
 * handler stack. Each nested handler writes into this handler's public fields and pops itself when
 * its own closing depth is reached. Event values arrive in a "v" member and are handled when their
 * event object closes. Location arrays are delta-decoded into track points, and invites are split
 * by whether they carry a type.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonSerializer;

class TicketResponseHandler extends JsonHandlerBasic
{
    /**
     * endDepth is the depth whose closing object pops this handler; flags start false and
     * collections empty, so a response lacking a section leaves them that way.
     */
    public TicketResponseHandler(GJsonHandlerStack stack, int endDepth)
    {
        // Set the handler stack reference and end depth
        m_stack = stack;
        m_endDepth = endDepth;

        // Build owner object
        owner = new UserImpl();

        // Build ticket object
        ticket = new TicketImpl(true);

        // Initialize indicators
        hasProperties = false;
        hasMessage = false;
        hasDestination = false;
        hasApp = false;
        hasEta = false;
        hasRoute = false;
        hasTravelMode = false;

        // Initialize the data row and property arrays
        properties = new GVector<GDataRow>();
        dataRows = new GVector<GDataRow>();

        // Initialize the invite list
        inviteList = new GVector<GInvite>();
    }
    private GJsonHandlerStack m_stack;

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    // JsonHandler methods
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    public boolean startPair(int depth, String value)
    {
        // Capture the name of the pair for future use
        m_name = value;
        return true;
    }

    /**
     * Only depth-2 pairs named next and reference are taken; every other primitive is accepted and
     * ignored, and returning true keeps parsing going.
     */
    public boolean primitive(int depth, GJsonPrimitive pri)
    {
        // Top-level values
        if ((2 == depth) && (m_name.equals("next")))
        {
            ticket.setNext(pri.getLong());
        }
        else if ((2 == depth) && (m_name.equals("reference")))
        {
            reference = pri.ownString(true);
        }

        // All done
        return true;
    }

    public boolean startArray(int depth)
    {
        // Does this begin the event list?
        if ((3 == depth) && ((m_name.equals("properties")) || (m_name.equals("data"))))
        {
            // Grab our entry handler
            hasProperties = m_name.equals("properties");
            // Once pushed, TicketEventHandler decides by its own depth checks, 1 for its closing
            // array and 2 for each event object, and pops itself at the former.
            m_stack.pushHandler(new TicketEventHandler(m_stack, Helpers.<TicketResponseHandler>wrapThis(this)), 1);
        }
        else if ((3 == depth)  && (m_name.equals("recipients")))
        {
            // Grab our invite list handler
            m_stack.pushHandler(new InviteEntryHandler(m_stack, depth, Helpers.<TicketResponseHandler>wrapThis(this)));
        }
        else if ((3 == depth)  && (m_name.equals("location")))
        {
            // Grab our location array handler
            m_stack.pushHandler(new LocationArrayHandler(m_stack, depth, Helpers.<TicketResponseHandler>wrapThis(this)));
        }

        // All done
        return true;
    }

    public boolean startObject(int depth)
    {
        // Is this a reply ticket?
        if ((3 == depth) && (m_name.equals("reply")))
        {
            // Grab our ticket
            replyTicket = new TicketImpl(false);
            TicketImpl implTicket = (TicketImpl)replyTicket;
            m_stack.pushHandler(new TicketJsonParser.TicketHandler(m_stack, implTicket), 1);
        }

        // All done
        return true;
    }

    /**
     * Only the closing object at m_endDepth removes this handler from the shared stack; other
     * closing objects are accepted and ignored.
     */
    public boolean endObject(int depth)
    {
        // Are we at the end?
        if (m_endDepth == depth)
        {
            // Remove the handler
            m_stack.popHandler();
        }

        // All done
        return true;
    }

    /**
     * Collects each object at depth 4 of the recipients array into a new invite. Invites whose
     * JSON carried a type go onto the ticket through addInviteCore; the rest go to the parent's
     * inviteList. The handler pops itself when an array closes at the depth it was given.
     */
    private static class InviteEntryHandler extends JsonHandlerBasic
    {
        public InviteEntryHandler(GJsonHandlerStack stack, int collectionDepth, TicketResponseHandler parent)
        {
            // Set the handler stack reference and start depth
            m_stack = stack;
            m_depth = collectionDepth;
            m_parent = parent;
        }
        private GJsonHandlerStack m_stack;
        private TicketResponseHandler m_parent;
        private GInvitePrivate m_invite;
        private int m_depth;
        private String m_name;
        private boolean m_type_set;

        public boolean startPair(int depth, String value)
        {
            // Capture the name of the pair for future use
            m_name = value;
            return true;
        }

        public boolean primitive(int depth, GJsonPrimitive pri)
        {
            // Invite property?
            if (4 == depth)
            {
                if (m_name.equals("id"))
                {
                    long id = pri.getLong();
                    // The numeric id is kept as the invite's code in string form through
                    // Helpers.toString.
                    m_invite.setCode(Helpers.toString(id));
                }
                else if (m_name.equals("type"))
                {
                    String type = pri.getString(true);
                    m_invite.setType(InviteImpl.typeFromString(type));
                    // m_type_set records that this invite had a type, which decides in endObject
                    // where the invite is stored.
                    m_type_set = true;
                }
                else if (m_name.equals("subtype"))
                {
                    m_invite.setSubtype(pri.ownString(false));
                }
                else if (m_name.equals("name"))
                {
                    m_invite.setName(pri.ownString(false));
                }
                else if (m_name.equals("address"))
                {
                    m_invite.setAddress(pri.ownString(false));
                }
            }

            // All done
            return true;
        }

        public boolean endArray(int depth)
        {
            // Are we at the end?
            if (m_depth == depth)
            {
                // Remove the handler
                m_stack.popHandler();
            }

            // All done
            return true;
        }

        public boolean startObject(int depth)
        {
            // Starting an invite?
            if (4 == depth)
            {
                // Build the invite
                m_invite = new InviteImpl();
                // Reset for each invite so a type seen on an earlier invite does not carry over.
                m_type_set = false;
            }

            // All done
            return true;
        }

        public boolean endObject(int depth)
        {
            // Are we collecting all the invites?
            if (4 == depth)
            {
                // Add this to the invite list
                if (m_type_set)
                {
                    m_parent.ticket.addInviteCore(m_invite);
                }
                else
                {
                    m_parent.inviteList.addElement(m_invite);
                }
                m_invite = null;
            }

            return true;
        }
    }

    /**
     * Turns the location array, an array of item arrays, into track points. Each item array holds
     * up to eight numbers, and each number is a change from the value at the same position in the
     * previous item. A JSON null marks no data at that position and restarts its running value
     * from zero.
     */
    private static class LocationArrayHandler extends JsonHandlerBasic
    {
        public LocationArrayHandler(GJsonHandlerStack stack, int depth, TicketResponseHandler parent)
        {
            // Set the handler stack reference and start depth
            handlerStack = stack;
            endDepth = depth;
            owner = parent;
            // Points are handed to the ticket's track through addCore as each item array closes.
            track = (GTrackPrivate)parent.ticket.getTrack();
            itemIndex = 0;

            // Initialize values
            int ii;
            // lastValues starts at zero, so the numbers of the first item are taken as absolute
            // values.
            for (ii = 0; ii < 8; ii++)
            {
                lastValues[ii] = 0;
            }
        }
        private GJsonHandlerStack handlerStack;
        private TicketResponseHandler owner;
        private GTrackPrivate track;
        private int itemIndex;
        private int endDepth;
        private long[] values = new long[8];
        private long[] lastValues = new long[8];

        public boolean primitive(int depth, GJsonPrimitive pri)
        {
            // Null value?
            if (5 == pri.getType())
            {
                // Set to no data
                values[itemIndex] = 268435455L;
                lastValues[itemIndex] = 0;
                itemIndex++;
            }
            else
            {
                // Get the last value we know
                long value = lastValues[itemIndex];

                // Add the incremental change to this value
                value += pri.getLong();

                // Set the value and store for next time
                values[itemIndex] = value;
                lastValues[itemIndex] = value;
                itemIndex++;
            }

            return true;
        }

        public boolean startArray(int depth)
        {
            // Reset the item index
            itemIndex = 0;
            return true;
        }

        public boolean endArray(int depth)
        {
            // Item array or main array?
            if (4 == depth)
            {
                // Finish out the array
                while (itemIndex < 8)
                {
                    values[itemIndex++] = 268435455L;
                }

                // Build the location object
                Location location = new Location(values[0], values[1] / 1e6, values[2] / 1e6,
                        268435455L == values[3] ? Float.NaN : values[3] / 100.0f,
                        268435455L == values[4] ? Float.NaN : values[4],
                        268435455L == values[5] ? Float.NaN : values[5], 
                        268435455L == values[6] ? Float.NaN : values[6],
                        268435455L == values[7] ? Float.NaN : values[7]);
                track.addCore(location);
            }
            else 
            {
                // Are we at the end?
                if (endDepth == depth)
                {
                    // Remove the handler
                    handlerStack.popHandler();
                }
            }

            return true;
        }
    }

    /**
     * Reads each event object of a properties or data array: t gives the timestamp, pid a number
     * that stops field processing when non-zero, n the event name, and v the value, parsed by a
     * pushed primitive handler. The event is handled when its object closes, so t, pid and n may
     * appear before or after v within it.
     */
    public static class TicketEventHandler extends JsonHandler
    {
        public TicketEventHandler(GJsonHandlerStack stack, TicketResponseHandler parent)
        {
            // Set the handler stack reference
            this.stack = stack;
            parent_ = parent;
        }
        private TicketResponseHandler parent_;
        protected String eventName;
        protected long timestamp;
        protected long pid;
        private JsonSerializer.PrimitiveHandler pending_;

        public TicketEventHandler()
        {
        }

        /**
         * Every non-null record becomes a row. A record of type 64 is a data row; any other is a
         * property row, which is also given to the ticket. Only rows with pid 0 go on to set flags
         * or ticket fields.
         */
        public void handleEvent(GPrimitive record)
        {
            // Do we have a record to process?
            if (null == record)
            {
                return;
            }

            DataRowImpl row = new DataRowImpl(timestamp, pid, eventName, record);

            boolean isData = (64 == record.type());
            if (isData)
            {
                // Add the row and per ticket data
                parent_.dataRows.addElement(row);
            }
            else
            {
                // Add the property row and per ticket data
                parent_.properties.addElement(row);
                parent_.ticket.setPropertyData(row);
            }

            // Only events without a pid are processed further
            if (0 != (pid))
            {
                return;
            }

            // Process the various fields using the passed in key
            if (isData)
            {
                // For data rows only presence is recorded in the parent's has flags; the ticket's
                // fields are not changed.
                if (eventName.equals("message"))
                {
                    parent_.hasMessage = true;
                }
                else if (eventName.equals("destination"))
                {
                    parent_.hasDestination = true;
                }
                else if (eventName.equals("app"))
                {
                    parent_.hasApp = true;
                }
                else if (eventName.equals("eta"))
                {
                    parent_.hasEta = true;
                }
                else if (eventName.equals("route"))
                {
                    parent_.hasRoute = true;
                }
                else if (eventName.equals("travel_mode"))
                {
                    parent_.hasTravelMode = true;
                }
            }
            else
            {
                // Process the various fields using the passed in key
                if (eventName.equals("end_time"))
                {
                    // end_time and start_time records are bare numbers read with getLong() without
                    // a key, while records such as destination are objects read by key.
                    parent_.ticket.setExpireTime(record.getLong(), true);
                }
                else if (eventName.equals("message"))
                {
                    parent_.ticket.setMessage(record.getString());
                }
                else if (eventName.equals("destination"))
                {
                    double lat = record.getDouble(Helpers.staticString("lat"));
                    double lng = record.getDouble(Helpers.staticString("lng"));
                    String name = record.getString(Helpers.staticString("name"));
                    PlaceImpl dest = new PlaceImpl(lat, lng, name);
                    parent_.ticket.setDestination(dest);
                }
                else if (eventName.equals("app"))
                {
                    String id = record.getString(Helpers.staticString("id"));
                    String name = record.getString(Helpers.staticString("name"));
                    String icon = record.getString(Helpers.staticString("icon"));
                    parent_.ticket.setOwner(new AppProfileImpl(id, name, icon));
                }
                else if (eventName.equals("eta"))
                {
                    long eta = record.getLong(Helpers.staticString("eta"));
                    long eta_ts = record.getLong(Helpers.staticString("eta_ts"));
                    // A zero eta_ts falls back to the event's own timestamp t; for example eta_ts
                    // 0 with t 1000 passes 1000 as the first argument.
                    parent_.ticket.setEta((0 == eta_ts) ? timestamp : eta_ts, eta);
                }
                else if (eventName.equals("route"))
                {
                    int src = (int)record.getLong(Helpers.staticString("src"));
                    int distance = (int)record.getLong(Helpers.staticString("distance"));
                    String points = record.getString(Helpers.staticString("points"));
                    // When parseTrack returns null, source and distance are skipped and the
                    // ticket's route is set to null.
                    GTrackPrivate route = (GTrackPrivate)TrackCodec.parseTrack(points);
                    if (null != route)
                    {
                        route.setSource(src);
                        route.setDistance(distance);
                    }
                    parent_.ticket.setRoute(route);
                }
                else if (eventName.equals("travel_mode"))
                {
                    String typeString = record.getString(Helpers.staticString("type"));
                    // The type string becomes a mode number through TravelModeImpl and is paired
                    // with the settings object taken from the same record.
                    int mode = TravelModeImpl.modeFromString(typeString);
                    GPrimitive settings = record.get(Helpers.staticString("settings"));
                    parent_.ticket.setTravelMode(new TravelModeImpl(mode, settings));
                }
                else if (eventName.equals("start_time"))
                {
                    parent_.ticket.setStartTime(record.getLong());
                }
                else if (eventName.equals("completed"))
                {
                    parent_.ticket.setCompleted();
                }
                else if (eventName.equals("name"))
                {
                    // name, avatar and owner events fill the owner object built in the constructor
                    // rather than the ticket.
                    parent_.owner.setNicknameCore(record.getString());
                }
                else if (eventName.equals("avatar"))
                {
                    ((GImagePrivate)parent_.owner.getAvatar()).setUrl(record.getString());
                }
                else if (eventName.equals("owner"))
                {
                    parent_.owner.setId(record.getString());
                }
            }
        }

        public boolean endArray(int depth)
        {
            // Are we at the end?
            if (1 == depth)
            {
                // Remove the handler
                stack.popHandler();
            }

            // All done
            return true;
        }

        public boolean startObject(int depth)
        {
            if (2 == depth)
            {
                // pid is reset for each event object so a pid from an earlier event cannot stop
                // processing of a later one that has none.
                pid = 0;
            }
            return true;
        }

        public boolean endObject(int depth)
        {
            // pending_ is set only when a v key was seen, so an event without a value is not
            // handled; clearing it makes the next event need its own v.
            if ((2 == depth) && (null != pending_))
            {
                GPrimitive pri = pending_.getResult();
                handleEvent(pri);
                pending_ = null;
            }
            return true;
        }

        public boolean primitive(int depth, GJsonPrimitive pri)
        {
            // Only scalar members at depth 2 are read here; the value under v is consumed by the
            // pushed primitive handler.
            if (2 == depth)
            {
                // Handle timestamp
                if (key.equals("t"))
                {
                    timestamp = pri.getLong();
                }
                else if (key.equals("pid"))
                {
                    pid = pri.getLong();
                }
                else if (key.equals("n"))
                {
                    eventName = pri.ownString(true);
                }
            }
            return true;
        }

        public boolean startPair(int depth, String value)
        {
            // Save the key
            key = value;

            // Is this the event value?
            if ((2 == depth) && (value.equals("v")))
            {
                // Grab our primitive parser
                JsonSerializer.PrimitiveHandler p = new JsonSerializer.PrimitiveHandler(stack, depth);
                pending_ = p;
                stack.pushHandler(p);
            }
            return true;
        }
    }

    /**
     * Set true only by data rows whose pid is 0, naming which kinds of data the response held.
     */
    public boolean hasMessage;
    public boolean hasDestination;
    public boolean hasApp;
    public boolean hasEta;
    public boolean hasRoute;
    public boolean hasTravelMode;
    public boolean hasProperties;
    private int m_endDepth;
    private String m_name;
    /**
     * Top-level reference string, left null when the response has none.
     */
    public String reference;
    public GUserPrivate owner;
    public GTicketPrivate ticket;
    /**
     * Stays null unless the response holds a reply object at depth 3.
     */
    public GTicketPrivate replyTicket;
    public GVector<GDataRow> properties;
    public GVector<GDataRow> dataRows;
    /**
     * Holds recipients that came without a type; typed ones were added to the ticket instead.
     */
    public GVector<GInvite> inviteList;
}
