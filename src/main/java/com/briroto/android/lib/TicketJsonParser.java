/*
 * Parses a ticket's JSON into a GTicketPrivate through a stack of streaming handlers.
 * TicketHandler reads the top-level fields and pushes an InviteHandler when the invites key starts
 * and a DestinationHandler when the destination object starts; each child pops itself when its
 * part ends. Invites go into a vector owned by TicketHandler and reach the ticket only when the
 * top-level object closes. The destination is set as soon as its own object closes.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketJsonParser
{
    /**
     * Fills the vector it is given with one InviteImpl per object it sees at depth 3, and pops
     * itself when the array ends at depth 2.
     */
    private static class InviteHandler extends JsonHandler
    {
        private GVector<GInvitePrivate> invites;
        private GInvitePrivate currentInvite;

        public InviteHandler(GJsonHandlerStack stack, GVector<GInvitePrivate> invites)
        {
            this.stack = stack;
            this.invites = invites;
        }

        public boolean startObject(int depth)
        {
            if (depth == 3)
            {
                currentInvite = new InviteImpl();
            }
            
            return true;
        }
        
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            // Keys other than type, subtype, name and address are ignored, and type goes through
            // InviteImpl.typeFromString.
            if (depth == 3)
            {
                if (key.equals("type"))
                {
                    String type = primitive.getString(true);
                    currentInvite.setType(InviteImpl.typeFromString(type));
                }
                else if (key.equals("subtype"))
                {
                    currentInvite.setSubtype(primitive.ownString(false));
                }
                else if (key.equals("name"))
                {
                    currentInvite.setName(primitive.ownString(false));
                }
                else if (key.equals("address"))
                {
                    currentInvite.setAddress(primitive.ownString(false));
                }
            }
            return true;
        }
        
        public boolean endObject(int depth)
        {
            if (depth == 3)
            {
                // The finished invite is appended and the slot cleared, ready for the next object.
                invites.addElement(currentInvite);
                currentInvite = null;
            }
            return true;
        }
        
        public boolean endArray(int depth)
        {
            if (depth == 2)
            {
                stack.popHandler();
            }
            return true;
        }
    }
    
    /**
     * lat and lng start at 0 and name at null, so an absent field is passed on with that value.
     */
    private static class DestinationHandler extends JsonHandler
    {
        private TicketHandler parent;
        private String name;
        private double lat;
        private double lng;
        
        public DestinationHandler(GJsonHandlerStack stack, TicketHandler parent)
        {
            this.stack  = stack;
            this.parent = parent;
            this.lat    = 0;
            this.lng    = 0;
        }
        
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            if (depth == 1)
            {
                if (key.equals("name"))
                {
                    name = primitive.ownString(false);
                }
                else if (key.equals("lat"))
                {
                    lat = primitive.getDouble();
                }
                else if (key.equals("lng"))
                {
                    lng = primitive.getDouble();
                }
            }
            return true;
        }
        
        public boolean endObject(int depth)
        {
            if (depth == 1)
            {
                // The place is built only when the destination object closes, from whatever fields
                // were seen, and the handler then pops itself off the stack.
                parent.ticket.setDestination(new PlaceImpl(lat, lng, name));
                stack.popHandler();
            }
            return true;
        }
    }
    
    public static class TicketHandler extends JsonHandler
    {
        private GVector<GInvitePrivate> invites;
        /**
         * Public so DestinationHandler can set the destination on it.
         */
        public GTicketPrivate ticket;
        
        public TicketHandler(GJsonHandlerStack stack, GTicketPrivate ticket)
        {
            this.stack      = stack;
            this.ticket     = ticket;
            this.invites    = new GVector<GInvitePrivate>();
        }
        
        public boolean startPair(int depth, String key)
        {
            this.key = key;
            if (1 == depth && key.equals("invites"))
            {
                // Pushed as soon as the invites key starts, before its array opens.
                stack.pushHandler(new InviteHandler(stack, invites), 1);
            }
            return true;
        }
        
        public boolean startObject(int depth)
        {
            // The key still holds the name of the pair whose object is opening, so only a
            // destination object gets the destination handler.
            if (depth == 2 && key.equals("destination"))
            {
                stack.pushHandler(new DestinationHandler(stack, Helpers.wrapThis(this)), 1);
            }
            return true;
        }
        
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            // Unknown top-level keys are ignored.
            if (1 == depth)
            {
                if (key.equals("message"))
                {
                    ticket.setMessage(primitive.ownString(false));
                }
                else if (key.equals("duration"))
                {
                    ticket.setDuration(primitive.getLong());
                }
                else if (key.equals("no_reply"))
                {
                    ticket.setRequestNoReply(primitive.getBool());
                }
                else if (key.equals("scenario"))
                {
                    ticket.setRequestScenario(primitive.ownString(true));
                }
            }
            return true;
        }
        
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                // Invites are added with addInviteCore, in parse order, only here, so a ticket
                // whose object never closes gets none.
                final int invCount = invites.size();
                for (int ii = 0; ii < invCount; ++ii)
                {
                    final GInvitePrivate invite = invites.elementAt(ii);
                    ticket.addInviteCore(invite);
                }
                stack.popHandler();
            }
            return true;
        }
    }
}
