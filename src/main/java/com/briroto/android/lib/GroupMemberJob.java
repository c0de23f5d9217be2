package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Sends a request for one member of a group and merges the returned invite code into that member.
 */
class GroupMemberJob extends BaseApiEndpoint
{
    public GroupMemberJob(GBrirotoPrivate briroto, GGroupPrivate group, GGroupMemberPrivate member)
    {
        //  Save the pieces.
        m_group = group;
        m_member = member;
        m_groupName = group.getName();
        m_userId = member.getUserId();

        //  Create the response parser.
        m_memberResponse = new MemberResponseParser();
        // response is the parser the base endpoint uses; the typed copy keeps access to its
        // result fields.
        response = m_memberResponse;
    }

    @Override
    public boolean url(StringBuilder urlBuilder)
    {
        //  Set request specifics.
        urlBuilder.append("groups/");
        urlBuilder.append(Helpers.urlEncode(m_groupName));
        urlBuilder.append("/member/");
        urlBuilder.append(m_userId);

        //  No optional params.
        return false;
    }

    @Override
    public void cancel()
    {
        //  Reset the response parser.
        m_memberResponse = new MemberResponseParser();
        response = m_memberResponse;
    }

    @Override
    public boolean process()
    {
        //  See what type of response we got.
        if (!m_memberResponse.result.equals("ok")) {
            return false;
        }
        // A group detached from Briroto counts as success but nothing is merged.
        if (null == m_group.getBriroto())
        {
            return true;
        }

        //  Merge the returned member into the group.
        m_group.mergeMember(m_member, m_memberResponse.resultMember);
        return true;
    }

    private static class MemberResponseParser extends JsonHandler
    {
        public MemberResponseParser()
        {
            resultMember = new GroupMember();
        }

        @Override
        public boolean endObject(int level)
        {
            //  Check level.
            if (1 == level)
            {
                //  Unwind.
                stack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int id, GJsonPrimitive p)
        {
            //  Check id.
            switch (id)
            {
                // Id 1 is the root object and id 2 is the nested response object.
                case 1:
                    //  Root level.
                    if (key.equals("result")) {
                        result = p.ownString(true);
                    }
                    break;
                case 2:
                    //  Response level.
                    if (key.equals("invite")) {
                        resultMember.setInviteCode(p.ownString(true));
                    } else if (key.equals("time")) {
                        time = p.getLong();
                    } else if (key.equals("error")) {
                        error = p.ownString(true);
                    } else if (key.equals("error_detail")) {
                        errorDetail = p.ownString(true);
                    }
                    break;
            }
            return true;
        }

        public GGroupMemberPrivate     resultMember;
    }

    private GGroupPrivate               m_group;
    private GGroupMemberPrivate         m_member;
    private String                      m_groupName;
    private String                      m_userId;
    private MemberResponseParser        m_memberResponse;
}
