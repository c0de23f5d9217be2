/*
 * JSON handler that collects a group reply: the top-level result, group fields (events, public
 * flag, name, time, error texts) and a list of members. The parser calls startObject, primitive
 * and endObject with nesting levels. An object at depth 4 starts a fresh GroupMember, level-4 "id"
 * and "invite" values fill it in, and when it closes it is kept only if it has a user id. When the
 * object at _objectDepth closes, the handler pops itself off the parser stack.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupParser extends JsonHandler
{
    public GVector<GGroupMemberPrivate> members;
    public long events;
    public boolean publicGroup;
    public GGroupBrandingPrivate branding;
    public String groupName;

    @Override
    public boolean endObject(int depth)
    {
        // This is checked before depth 4. A parser built with objectDepth 4 therefore pops at the
        // first member end and collects no members.
        if (depth == _objectDepth)
        {
            stack.popHandler();
        }
        else if (4 == depth)
        {
            // Make sure we have the required info
            if (!Helpers.isEmpty(_currentMember.getUserId()))
            {
                members.addElement(_currentMember);
            }
        }
        return true;
    }

    @Override
    public boolean primitive(int type, GJsonPrimitive inputValue)
    {
        // Check the depth
        switch (type)
        {
            case 1:
            {
                if (key.equals("result"))
                {
                    // Cache value
                    result = inputValue.ownString(true);
                }
                break;
            }
            case 2:
            {
                // Store off events
                if (key.equals("events"))
                {
                    events = inputValue.getLong();
                }

                // Store off public flag
                else if (key.equals("public"))
                {
                    publicGroup = inputValue.getBool();
                }

                // Store off name if it's a string
                else if (key.equals("name"))
                {
                    // The name is taken only when the value is of type 4. For any other type,
                    // groupName keeps its previous value, null at start.
                    if (4 == inputValue.getType())
                    {
                        groupName = inputValue.ownString(false);
                    }
                }

                // Store time
                else if (key.equals("time"))
                {
                    time = inputValue.getLong();
                }

                // Branding is not parsed
                else if (key.equals("branding"))
                {
                }

                // Store error message
                else if (key.equals("error"))
                {
                    error = inputValue.ownString(true);
                }

                // Store error details
                else if (key.equals("error_detail"))
                {
                    errorDetail = inputValue.ownString(true);
                }
                break;
            }
            
            case 4:
            {
                if (key.equals("id"))
                {
                    // Store off user id
                    _currentMember.setUserId(inputValue.ownString(true));
                }
                else if (key.equals("invite"))
                {
                    // Store off invite code (when applicable)
                    String inviteCode = inputValue.ownString(true);
                    // Invite codes are passed through TicketCode.cleanupInviteCode before they are
                    // stored on the member.
                    _currentMember.setInviteCode(TicketCode.cleanupInviteCode(inviteCode));
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        if (4 == depth)
        {
            _currentMember = new GroupMember();
        }
        return true;
    }

    public GroupParser()
    {
        // Initialize members
        _objectDepth = 1;
        events = 0L;
        publicGroup = false;
        members = new GVector<GGroupMemberPrivate>();
    }

    /**
     * Lets the handler finish at a different nesting depth; the no-argument constructor uses depth
     * 1.
     */
    public GroupParser(int objectDepth)
    {
        // Initialize members
        _objectDepth = objectDepth;
        events = 0L;
        publicGroup = false;
        members = new GVector<GGroupMemberPrivate>();
    }

    private int _objectDepth;
    private GGroupMemberPrivate _currentMember;
}
