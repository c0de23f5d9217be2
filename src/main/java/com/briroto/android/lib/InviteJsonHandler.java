/*
 * Handles one invite object from a streaming JSON parse and fills a user, a ticket and a reference
 * string as keys and values arrive. startPair records the current key, and primitive stores each
 * value according to that key and its nesting level: level 2 holds the reference and owner, level
 * 3 the user and ticket fields, and level 4 the fields of a destination or recipient object. When
 * a level-4 object closes, its gathered fields become the ticket's destination place or an added
 * invite. When the object at the handler's own level closes, the handler pops itself off the
 * handler stack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class InviteJsonHandler extends JsonHandlerBasic
{
    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////

    /**
     * Creates a new instance of the InviteJsonHandler.
     */
    public InviteJsonHandler(GJsonHandlerStack handlers, int level)
    {
        m_handlers = handlers;
        m_level = level;
        
        // Create some important objects
        user = new UserImpl();
        ticket = new TicketImpl(false);
        m_isDest = false;
        m_isRecip = false;
        // NaN marks a coordinate that was never read, so a destination without lat or lng is built
        // with NaN there.
        m_lat = Double.NaN;
        m_lng = Double.NaN;
    }

    ///////////////////////////////////////////////////////////////////////
    // JsonHandlerBasic Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public boolean startObject(int level)
    {
        // Level-4 objects are the destination and recipient entries; the key that opened them
        // decides which one is being read.
        if(4 == level)
        {
            // Only the name is cleared for each new level-4 object; type, address and coordinates
            // keep any earlier values until they are overwritten.
            m_name = null;
            if(m_curKey.equals("destination"))
            {
                // Start tracking destination info
                m_isDest = true;
                m_isRecip = false;
            }
            else if(m_curKey.equals("recipient"))
            {
                // Start tracking recipient info
                m_isDest = false;
                m_isRecip = true;
            }
        }

        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if (4 == level)
        {
            // Destination is checked first, and the flags persist until another destination or
            // recipient key resets them.
            if (m_isDest)
            {
                // We finished reading the destination info
                // Lets create and set it in our ticket
                ticket.setDestination(new PlaceImpl(m_lat, m_lng, m_name));
            }
            else if (m_isRecip)
            {
                // We finished reading the recipient info
                // Lets create and add that invite to our ticket
                int invType = InviteImpl.typeFromString(m_type);
                // Each recipient object adds one invite, so a list of recipients yields one invite
                // per entry, and the ticket itself receives no recipient data.
                ticket.addInvite(new InviteImpl(invType, null, m_name, m_address));
            }
        }
        else if (level == m_level)
        {
            // Returning control to the stack's previous handler here ends this handler's part of
            // the parse.
            m_handlers.popHandler();
        }

        return true;
    }

    @Override
    public boolean startPair(int level, String key)
    {
        // Each value is matched against the most recent key, so the key must arrive before its
        // value.
        m_curKey = key;
        return true;
    }

    @Override
    public boolean endPair(int level)
    {
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive val)
    {
        // At level 2, "owner" sets the user id; a level-3 "id" seen later overwrites it.
        if (level == 2)
        {
            if (m_curKey.equals("reference"))
            {
                reference = val.ownString(true);
            }
            else if(m_curKey.equals("owner"))
            {
                user.setId(val.ownString(true));
            }
        }
        else if (level == 3)
        {
            if (m_curKey.equals("id"))
            {
                user.setId(val.ownString(true));
            }
            else if (m_curKey.equals("name"))
            {
                user.setNicknameCore(val.ownString(false));
            }
            else if (m_curKey.equals("avatar"))
            {
                ((GImagePrivate)user.getAvatar()).setUrl(val.ownString(false));
            }
            else if (m_curKey.equals("duration"))
            {
                ticket.setDuration(val.getLong());
            }
            else if (m_curKey.equals("end_time"))
            {
                // The expire time comes from "end_time", while "duration" is stored separately.
                ticket.setExpireTime(val.getLong(), true);
            }
            else if (m_curKey.equals("message"))
            {
                ticket.setMessage(val.ownString(false));
            }
        }
        else if (level == 4)
        {
            if(m_curKey.equals("name"))
            {
                m_name = val.ownString(false);
            }
            else if(m_curKey.equals("lat"))
            {
                m_lat = val.getDouble();
            }
            else if(m_curKey.equals("lng"))
            {
                m_lng = val.getDouble();
            }
            else if(m_curKey.equals("type"))
            {
                m_type = val.ownString(true);
            }
            else if(m_curKey.equals("address"))
            {
                m_address = val.ownString(false);
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////
    // Public Accessors
    ///////////////////////////////////////////////////////////////////////

    public GUserPrivate user;
    public GTicketPrivate ticket;
    public String reference;

    ///////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////

    private int m_level;
    private GJsonHandlerStack m_handlers;
    private String m_curKey;
    private String m_name;
    private String m_type;
    private String m_address;
    private boolean m_isDest;
    private boolean m_isRecip;
    private double m_lat;
    private double m_lng;
}
