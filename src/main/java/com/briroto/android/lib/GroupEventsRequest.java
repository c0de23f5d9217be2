package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Polls a group for events newer than the stored cursor and applies either a full group snapshot
 * or a list of member events.
 */
class GroupEventsRequest extends BaseRequest {
	public GroupEventsRequest(GBrirotoPrivate brirotoPrivate, GGroupPrivate group) {
		// Intialize.
		this.briroto = brirotoPrivate;
		this.group = group;
		// Name and cursor are captured at construction, so later changes to the group do not alter
		// this request's URL.
		this.groupName = group.getName();
		this.eventsNext = group.getEventsNext();
		response = eventsResponse = new GroupEventsResponse();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// GNetworkJob Interface Implementation
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override public boolean url(StringBuilder url) {
		// Form the URL.
		url.append("groups/");
		// The group name is percent-encoded as a single path segment.
		url.append(Helpers.urlEncode(groupName));
		url.append("/events?next=");
		url.append(eventsNext);
		return true;
	}
	
    @Override public void cancel() {
        response = eventsResponse = new GroupEventsResponse();
    }
	
	@Override public boolean process() {
		boolean result = false;
		
		// When both payloads are present the full group data wins and the events are ignored.
		if (eventsResponse.result.equals("ok")) {
	        // Apply either the full group data or the events.
	        if (null != eventsResponse.groupData) {
                applyGroupUpdate(briroto, group, eventsResponse.groupData);
            }
	        else if (null != eventsResponse.eventsData) {
    			applyEvents(eventsResponse.eventsData);
	        }
			result = true;
		}
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Local apply methods
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
    private void applyEvents(MemberListHandler eventsData) {
        // The group has been closed, don't apply!
        if (null == group.getBriroto()) return;
        
        // Update the version
        group.setEventsNext(eventsData.m_next_cursor);
        
        // Add all the members.
        int length = eventsData.m_members.size();
        for (int i = 0; i < length; ++i) {
            MemberListHandler.MemberInfo memberInfo = eventsData.m_members.elementAt(i);
            // Types other than join, leave, invite and swap are skipped with no effect.
            if (memberInfo.type.equals("join")) {
                Debug.log(3, "[GroupEvent.join] Group: " + groupName + " User: " + memberInfo.member + " Invite: " + memberInfo.invite);
                GGroupMemberPrivate joinedMember = new GroupMember();
                joinedMember.setUserId(memberInfo.member);
                joinedMember.setInviteCode(memberInfo.invite);
                group.addMember(joinedMember);
                
            } else if (memberInfo.type.equals("leave")) {
                Debug.log(3, "[GroupEvent.leave] Group: " + groupName + " User: " + memberInfo.member);
                // A leave for a user who is not in the group is ignored.
                GGroupMemberPrivate leftMember = (GGroupMemberPrivate)group.findMemberByUserId(memberInfo.member);
                if (null != leftMember) {
                    group.removeMember(leftMember);
                }
            }
            else if (memberInfo.type.equals("invite") || memberInfo.type.equals("swap")) {
                Debug.log(3, "[GroupEvent." + memberInfo.type + "] Group: " + groupName + " User: " + memberInfo.member + " Invite: " + memberInfo.invite);
                // See whether we already have a member with the same ID.
                GGroupMemberPrivate matchMember = (GGroupMemberPrivate)group.findMemberByUserId(memberInfo.member);
                
                // Add if not in group.
                if (null == matchMember) {
                    GGroupMemberPrivate tempMember = new GroupMember();
                    tempMember.setUserId(memberInfo.member);
                    tempMember.setInviteCode(memberInfo.invite);
                    group.addMember(tempMember);
                }
                else {
                    // Otherwise, update the invite code.
                    group.mergeMember(matchMember, memberInfo.invite);
                }
            }
        }
    }
	
	private void applyGroupUpdate(GBrirotoPrivate briroto, GGroupPrivate holder, GroupParser update) {
	    // The group has been closed, don't apply!
	    if (null == holder.getBriroto()) return;
		
		// Keep track of what changed.
		int what = 0;
		
		// Flag member changes when the group is in state 2.
        if (2 == holder.getState()) {
            // Member changes are flagged only when the group was in state 2 before the update.
            what = 256;
        }
		
		// Set the version
		holder.setEventsNext(update.events + 1);

		// Preserve name if it's empty.
		if (!Helpers.isEmpty(update.groupName)) {
	        holder.setName(update.groupName);
	        
	        // Mark the change.
	        what |= 0x80000;
		}
		
		// Add all the members.
		holder.mergeMembers(update.members);

		// Update group state.
		holder.setState(4);

		// Fire event about the group change.
		if (0 != what)  {
            holder.eventsOccurred(briroto, 10, what, holder);
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Member Variables
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
	private GBrirotoPrivate briroto;
	private GGroupPrivate group;
	private long eventsNext;
	private String groupName;
	private GroupEventsResponse eventsResponse;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Nested Private Classes
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
	private static class GroupEventsResponse extends JsonHandler {
		@Override public boolean primitive(int elementType, GJsonPrimitive primitive) {
			boolean result = true;
			
			// Handle all primitives by depth.
			switch (elementType)
			{
				case 1:
				{
					if (key.equals("result")) {
						this.result = primitive.ownString(true);
					}
					break;
				}
				case 2:
				{
					if (key.equals("type")) {
					    // The type tag decides which handler receives the rest of the payload; an
					    // unknown type marks the whole response as a failure.
					    String type = primitive.getString(true);
					    if (type.equals("group")) {
					        // Tell parser to handle group data from here forward.
					        groupData = new GroupParser(2);
					        // The child handler shares this parser's stack so it can pop itself
					        // once its object ends.
					        groupData.stack = stack;
					        stack.pushHandler(groupData);
					    } else if (type.equals("events")) {
				            eventsData = new MemberListHandler();
				            eventsData.stack = stack;
					        stack.pushHandler(eventsData);
					    } else {
				            this.result = Helpers.staticString("failure");
					        error = Helpers.staticString("group");
					    }
					}
					else if (key.equals("time")) {
						time = primitive.getLong();
					}
					else if (key.equals("error")) {
						error = primitive.ownString(true);
					}
					else if (key.equals("error_detail")) {
						errorDetail = primitive.ownString(true);
					}
					break;
				}
			}
			
	    	return result;
	    }
		
		@Override public boolean endObject(int scope) {
			// If finish handling the top-level object,
			// pop the handler off the stack.
			if (1 == scope) {
				stack.popHandler();
			}
			
	    	return true;
	    }
		
        // Member Variables
        public GroupParser groupData;
        public MemberListHandler eventsData;
	}
}
