/*
 * Parses a member list response as a JSON stream handler. Fields of the depth-2 object supply the
 * next-page cursor, and each object at depth 4 becomes one member entry with type, member and
 * invite strings. Entries collect in m_members in document order, and the handler pops itself off
 * the stack when the depth-2 object closes.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class MemberListHandler extends JsonHandler
{
    public static class MemberInfo implements GCommon
    {
        public String type;
        public String member;
        public String invite;
    }

    public static class DefaultMemberInfo extends MemberInfo
    {
    }

    public MemberListHandler()
    {
        // Stays zero if the response carries no next field.
        m_next_cursor = 0;
        m_members = new GVector<MemberInfo>();
    }

    @Override
    public boolean startObject(int nest)
    {
        if (4 == nest)
        {
            m_member_info = new DefaultMemberInfo();
            // The invite defaults to the empty string, so an entry without an invite field never
            // holds null there.
            m_member_info.invite = Helpers.emptyString();
        }
        return true;
    }

    @Override
    public boolean endObject(int nest)
    {
        if (2 == nest)
        {
            stack.popHandler();
        }
        else if (4 == nest)
        {
            // Entries without a type are dropped, so m_members holds only typed entries.
            if (!Helpers.isEmpty(m_member_info.type))
            {
                m_members.addElement(m_member_info);
            }
        }
        return true;
    }

    @Override
    public boolean primitive(int nest, GJsonPrimitive data)
    {
        if (2 == nest)
        {
            if (key.equals("next"))
            {
                m_next_cursor = data.getLong();
            }
        }
        else if (4 == nest)
        {
            if (key.equals("type"))
            {
                m_member_info.type = data.ownString(true);
            }
            else if (key.equals("member"))
            {
                m_member_info.member = data.ownString(true);
            }
            else if (key.equals("invite"))
            {
                m_member_info.invite = data.ownString(true);
            }
        }
        return true;
    }

    public long m_next_cursor;
    public GVector<MemberListHandler.MemberInfo> m_members;
    public MemberInfo m_member_info;
}
