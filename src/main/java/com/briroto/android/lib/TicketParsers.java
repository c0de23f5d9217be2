/*
 * Builds a ticket from a streamed JSON document through a stack of handlers that push and pop each
 * other. TicketHandler reads the top-level ticket fields and hands the properties section to
 * TicketPropertiesHandler, which stores each property event as a data row and also maps pid 0
 * events onto ticket fields. It hands the invites section to InviteParser, which builds one invite
 * per array element. When the top-level object closes, TicketHandler adds the collected invites to
 * the ticket, tracks the latest view or creation time among them and pops itself.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class TicketParsers
{
    /**
     * Fills the shared invite vector: each depth-3 object starts a new invite, depth-3 primitives
     * set its fields, depth-4 primitives set fields of an object nested inside it, and the invite
     * is appended when its object closes.
     */
    private static class InviteParser extends JsonHandler
    {
        public InviteParser(GJsonHandlerStack handler_stack, GVector<GInvitePrivate> invites)
        {
            stack = handler_stack;
            m_invites = invites;
        }

        @Override
        public boolean startPair(int nest, String name)
        {
            // The name is stored before any branching, so primitive and startObject can dispatch
            // on the current key.
            key = name;
            if (3 == nest)
            {
                if (name.equals("viewer_users"))
                {
                    // Both viewer lists are captured whole as generic primitive trees by a pushed
                    // handler and read only when the invite closes.
                    m_viewer_users = new JsonSerializer.PrimitiveHandler(stack, nest);
                    stack.pushHandler(m_viewer_users);
                }
                else if (key.equals("viewing_users"))
                {
                    m_viewing_users = new JsonSerializer.PrimitiveHandler(stack, nest);
                    stack.pushHandler(m_viewing_users);
                }
            }
            return true;
        }

        @Override
        public boolean startObject(int nest)
        {
            if (3 == nest)
            {
                m_invite = new InviteImpl();
            }
            else if (key.equals("reply"))
            {
                TicketImpl ticket = new TicketImpl(false);
                m_ticket = ticket;
                stack.pushHandler(new TicketJsonParser.TicketHandler(stack, ticket), 1);
            }
            return true;
        }

        @Override
        public boolean primitive(int nest, GJsonPrimitive data)
        {
            if (3 == nest)
            {
                if (key.equals("id"))
                {
                    String id = data.ownString(true);
                    // The raw id is normalised by TicketCode.cleanupInviteCode before it becomes
                    // the invite code.
                    id = TicketCode.cleanupInviteCode(id);
                    m_invite.setCode(id);
                }
                else if (key.equals("url"))
                {
                    m_invite.setUrl(data.ownString(true));
                }
                else if (key.equals("text"))
                {
                    m_invite.setText(data.ownString(false));
                }
                else if (key.equals("status"))
                {
                    String status = data.getString(true);
                    int state = InviteImpl.stateFromString(status);
                    m_invite.setState(state);
                }
                else if (key.equals("created"))
                {
                    m_invite.setCreatedTime(data.getLong());
                }
                else if (key.equals("last_view"))
                {
                    m_invite.setLastViewTime(data.getLong());
                }
                else if (key.equals("viewers"))
                {
                    // Counts arrive as longs and are narrowed to int, so values beyond the int
                    // range wrap.
                    int viewers = (int) data.getLong();
                    m_invite.setViewers(viewers);
                }
                else if (key.equals("viewing"))
                {
                    int viewing = (int) data.getLong();
                    m_invite.setViewing(viewing);
                }
                else if (key.equals("visible"))
                {
                    String visible = data.getString(true);
                    // Only "all" sets visibility; any other value leaves the invite's visibility
                    // as it was.
                    if (visible.equals("all"))
                    {
                        m_invite.setVisible(true);
                    }
                }
                else if (key.equals("reference"))
                {
                    m_invite.setReference(data.ownString(true));
                }
            }
            else if (4 == nest)
            {
                if (key.equals("type"))
                {
                    String type_string = data.getString(true);
                    int type = InviteImpl.typeFromString(type_string);
                    m_invite.setType(type);
                }
                else if (key.equals("subtype"))
                {
                    m_invite.setSubtype(data.ownString(false));
                }
                else if (key.equals("name"))
                {
                    m_invite.setName(data.ownString(false));
                }
                else if (key.equals("address"))
                {
                    m_invite.setAddress(data.ownString(false));
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int nest)
        {
            if (3 == nest)
            {
                // The reply ticket is moved onto the invite and cleared, so it cannot attach to
                // the next invite.
                if (m_ticket != null)
                {
                    m_invite.setRequestTicket(m_ticket);
                    m_ticket = null;
                }

                // Add viewing user info.
                InvitesRefreshEndpoint.applyInviteViewers(m_invite, m_viewer_users, m_viewing_users);
                // Clearing both lists stops a later invite without viewer data from reusing these.
                m_viewer_users = null;
                m_viewing_users = null;

                m_invites.addElement(m_invite);
                m_invite = null;
            }
            return true;
        }

        @Override
        public boolean endArray(int nest)
        {
            // Closing the invites array at depth 2 ends the invites section, so this handler
            // removes itself from the stack.
            if (2 == nest)
            {
                stack.popHandler();
            }
            return true;
        }

        private GTicketPrivate m_ticket;
        private GVector<GInvitePrivate> m_invites;
        private GInvitePrivate m_invite;
        private JsonSerializer.PrimitiveHandler m_viewer_users;
        private JsonSerializer.PrimitiveHandler m_viewing_users;
    }

    /**
     * Receives each property event with the timestamp, pid and event name held by its base
     * handler. Each event with data, apart from type 64, is stored on the ticket as a data row,
     * and pid 0 events also update the matching ticket field.
     */
    private static class TicketPropertiesHandler extends TicketResponseHandler.TicketEventHandler
    {
        public TicketPropertiesHandler(GJsonHandlerStack handler_stack, GTicketPrivate ticket)
        {
            stack = handler_stack;
            m_ticket = ticket;
        }

        @Override
        public void handleEvent(GPrimitive data)
        {
            if(data == null || 64 == data.type())
            {
                return;
            }

            // The row is stored for every pid before the pid 0 dispatch, so events with other pids
            // are kept only as rows.
            m_ticket.setPropertyData(new DataRowImpl(timestamp, pid, eventName, data));

            if (0 == pid)
            {
                if (eventName.equals("message"))
                {
                    String message = data.getString();
                    m_ticket.setMessage(message);
                }
                else if (eventName.equals("destination"))
                {
                    double lat = data.getDouble(Helpers.staticString("lat"));
                    double lng = data.getDouble(Helpers.staticString("lng"));
                    String name = data.getString(Helpers.staticString("name"));

                    PlaceImpl place = new PlaceImpl(lat, lng, name);
                    m_ticket.setDestination(place);
                }
                else if (eventName.equals("app"))
                {
                    String id = data.getString(Helpers.staticString("id"));
                    String name = data.getString(Helpers.staticString("name"));
                    String icon = data.getString(Helpers.staticString("icon"));
                    AppProfileImpl profile = new AppProfileImpl(id, name, icon);
                    m_ticket.setOwner(profile);
                }
                else if (eventName.equals("travel_mode"))
                {
                    String type_string = data.getString(Helpers.staticString("type"));
                    // The type string is mapped to a mode constant by
                    // TravelModeImpl.modeFromString, and the settings subtree is passed through as
                    // is.
                    int type = TravelModeImpl.modeFromString(type_string);
                    GPrimitive settings = data.get(Helpers.staticString("settings"));
                    TravelModeImpl travel_mode = new TravelModeImpl(type, settings);
                    m_ticket.setTravelMode(travel_mode);
                }
                else if (eventName.equals("eta"))
                {
                    long eta = data.getLong(Helpers.staticString("eta"));
                    long eta_ts = data.getLong(Helpers.staticString("eta_ts"));
                    // setEta takes the timestamp first and the eta value second, the reverse of
                    // the order they are read here.
                    m_ticket.setEta(eta_ts, eta);
                }
                else if (eventName.equals("completed"))
                {
                    m_ticket.setCompleted();
                }
                else if (eventName.equals("visibility"))
                {
                    m_ticket.visibilityChanged();
                }
            }
        }

        private GTicketPrivate m_ticket;
    }

    /**
     * Entry point for one ticket object: it owns the ticket being built and the invite list that
     * InviteParser fills, and after parsing it exposes the ticket and latestTime to its caller.
     */
    public static class TicketHandler extends JsonHandler
    {
        public TicketHandler(GJsonHandlerStack handler_stack)
        {
            stack = handler_stack;
            ticket = new TicketImpl(false);
            // Stays 0 when the ticket has no invites or none of them has a positive time.
            latestTime = 0L;
            m_invites = new GVector<GInvitePrivate>();
        }

        @Override
        public boolean startPair(int nest, String name)
        {
            key = name;
            if (1 == nest)
            {
                if (name.equals("properties"))
                {
                    // Handled only at depth 1, so keys with the same names deeper in the document
                    // are not redirected.
                    stack.pushHandler(new TicketPropertiesHandler(stack, ticket), 0);
                }
                else if (key.equals("invites"))
                {
                    stack.pushHandler(new InviteParser(stack, m_invites), 1);
                }
            }
            return true;
        }

        @Override
        public boolean primitive(int nest, GJsonPrimitive data)
        {
            if(1 == nest)
            {
                if(key.equals("id"))
                {
                    ticket.setId(data.ownString(true));
                }
                else if(key.equals("sibling"))
                {
                    boolean sibling = data.getBool();
                    // Mine is the negation of the sibling flag: sibling true sets mine to false.
                    ticket.setMine(!sibling);
                }
                else if(key.equals("start_time"))
                {
                    ticket.setStartTime(data.getLong());
                }
                else if(key.equals("end_time"))
                {
                    ticket.setExpireTime(data.getLong(), true);
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int nest)
        {
            if(1 == nest)
            {
                int count = m_invites.size();
                for (int ii=0; ii<count; ++ii)
                {
                    GInvitePrivate invite = m_invites.elementAt(ii);

                    // The last view time wins when it beats the running maximum, and the created
                    // time is checked only otherwise. For example, with latestTime 0, an invite
                    // viewed at 0 and created at 100 raises it to 100, while one viewed at 300
                    // raises it to 300 without its created time being read.
                    long time = invite.getLastViewTime();
                    if (time > latestTime)
                    {
                        latestTime = time;
                    }
                    else
                    {
                        time = invite.getCreatedTime();
                        if (time > latestTime)
                        {
                            latestTime = time;
                        }
                    }
                    // Called with null as the first argument and this invite as the other two,
                    // before the invite is added to the ticket.
                    InvitesRefreshEndpoint.applyInviteViewerChanges(null, invite, invite);

                    ticket.addInviteCore(invite);
                }

                // Popping happens only after every invite is attached, since by then the invites
                // section has been fully parsed into m_invites.
                stack.popHandler();
            }
            return true;
        }

        public GTicketPrivate ticket;
        public long latestTime;
        private GVector<GInvitePrivate> m_invites;
    }
}
