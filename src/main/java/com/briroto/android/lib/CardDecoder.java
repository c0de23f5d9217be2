package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Stateless helpers that map primitive (JSON-like) model data onto card, member, invite, object,
 * ticket and event instances, updating existing instances in place where they can be matched by
 * ID.
 */
class CardDecoder
{
	/**
	 * Creates a new card object of appropriate class for the given primitive data.
	 * @param data Primitive data to inspect.
	 * @return Instantiated card object.
	 */
	public static GCardObjectPrivate newCardObject(GPrimitive data)
	{
		String type = data.getString(Helpers.staticString("type"));
		// Only the POI and invite type strings get specialised classes; a missing, null or unknown
		// type falls through to the generic card object.
		if (Helpers.safeEquals(type, BrirotoConstants.CARD_OBJECT_TYPE_POI()))
		{
			return (GCardObjectPrivate)LibFactory.createCardObjectPoi();
		}
		else if (Helpers.safeEquals(type, BrirotoConstants.CARD_OBJECT_TYPE_INVITE()))
		{
			return (GCardObjectPrivate)LibFactory.createCardObjectInvite();
		}

		return (GCardObjectPrivate)LibFactory.createCardObject();
	}

	/**
	 * Decodes and updates the given card with data from primitive model representation.
	 * @param card Card to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCard(GCardPrivate card, GPrimitive data)
	{
		// Plain properties are applied first; each collection below is decoded only when its key
		// is present, so an absent key leaves that collection untouched, while a present but empty
		// array removes every existing entry.
		decodeCardProperties(card, data);

		GPrimitive members = data.get(Helpers.staticString("members"));
		if (null != members)
		{
			decodeCardMembers(card, members);
		}

		GPrimitive invites = data.get(Helpers.staticString("invites"));
		if (null != invites)
		{
			decodeCardInvites(card, invites);
		}

		GPrimitive objects = data.get(Helpers.staticString("objects"));
		if (null != objects)
		{
			decodeCardObjects(card, objects);
		}
	}

	/**
	 * Decodes a list of card events from primitive model representation.
	 * @param out Vector the decoded events are appended to.
	 * @param array Primitive array of event data.
	 */
	public static void decodeCardEvents(GVector<GCardEvent> out, GPrimitive array)
	{
		// Events are appended without clearing or de-duplicating, so decoding the same array twice
		// doubles the entries in out.
		int size = array.size();
		for (int i = 0; i < size; ++i)
		{
			GPrimitive object = array.get(i);
			out.addElement(decodeCardEvent(object));
		}
	}

	/**
	 * Decodes and updates the given card properties with data from primitive model
	 * representation.
	 * @param card Card to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardProperties(GCardPrivate card, GPrimitive data)
	{
		card.setId(data.getString(Helpers.staticString("id")));
		card.setTypeId(data.getString(Helpers.staticString("type_id")));
		card.setCreatedTime(data.getLong(Helpers.staticString("created_time")));
		card.setLastModifiedTime(data.getLong(Helpers.staticString("last_modified")));
		card.setName(data.getString(Helpers.staticString("name")));
	}

	/**
	 * Decodes a card event from primitive model representation.
	 * @param data Primitive event data.
	 * @return New card event instance.
	 */
	public static GCardEventPrivate decodeCardEvent(GPrimitive data)
	{
		GCardEventPrivate event = LibFactory.createCardEvent();
		event.setId(data.getString(Helpers.staticString("id")));
		event.setCardId(data.getString(Helpers.staticString("card_id")));
		event.setCardMemberId(data.getString(Helpers.staticString("member_id")));
		event.setUserId(data.getString(Helpers.staticString("user_id")));
		event.setKind(data.getString(Helpers.staticString("kind")));
		event.setType(data.getString(Helpers.staticString("type")));
		event.setData(data.get(Helpers.staticString("data")));
		event.setLastModifiedTime(data.getLong(Helpers.staticString("last_modified")));
		event.setCreatedTime(data.getLong(Helpers.staticString("created_time")));
		return event;
	}

	/**
	 * Decodes card ticket data from a member's request.
	 * @param data Primitive object containing ticket data to decode.
	 * @return New card ticket instance, or null if the data is incomplete.
	 */
	public static GCardTicketPrivate decodeCardTicket(GPrimitive data)
	{
		// Each required piece (data, member_id, request, a non-empty cleaned invite code)
		// short-circuits to null, so callers must treat null as "no usable ticket" rather than an
		// error.
		if (null == data)
		{
			return null;
		}

		String memberId = data.getString(Helpers.staticString("member_id"));
		if (Helpers.isEmpty(memberId))
		{
			return null;
		}

		GPrimitive request = data.get(Helpers.staticString("request"));
		if (null == request)
		{
			return null;
		}

		String inviteCode = TicketCode.cleanupInviteCode(request.getString(Helpers.staticString("invite_code")));
		if (Helpers.isEmpty(inviteCode))
		{
			return null;
		}

		// Type 2 matches the type used for member requests in decodeCardMember, while tickets use
		// 1.
		GCardTicketPrivate ticket = LibFactory.createCardTicket(2);
		ticket.setCardMemberId(memberId);
		ticket.setInviteCode(inviteCode);
		return ticket;
	}

	/**
	 * Decodes invite data from primitive model representation.
	 * @param invite Invite to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardInvite(GCardInvitePrivate invite, GPrimitive data)
	{
		// Reuses the existing invite so references held elsewhere keep seeing updates; a fresh one
		// is created only on first decode.
		GInvitePrivate invite2 = (GInvitePrivate)invite.getInvite();
		if (null == invite2)
		{
			invite2 = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
			invite.setInvite(invite2);
		}

		invite.setId(data.getString(Helpers.staticString("id")));
		invite.setCardId(data.getString(Helpers.staticString("card_id")));

		GPrimitive details = data.get(Helpers.staticString("invite"));
		if (null != details)
		{
			int inviteType = InviteImpl.typeFromString(details.getString(Helpers.staticString("type")));
			invite2.setType(inviteType);
			invite2.setName(details.getString(Helpers.staticString("name")));
			invite2.setAddress(details.getString(Helpers.staticString("address")));
			invite2.setUrl(details.getString(Helpers.staticString("url")));
			invite2.setText(details.getString(Helpers.staticString("text")));
			invite2.setCode(details.getString(Helpers.staticString("code")));
		}

		GPrimitive inviter = data.get(Helpers.staticString("inviter"));
		// Inviter and invitee descriptors are set once and never overwritten by later updates,
		// even if the incoming data differs.
		if ((null != inviter) && (null == invite.getInviter()))
		{
			GCardMemberDescriptorPrivate member = LibFactory.createCardMemberDescriptor();
			decodeMemberDescriptor(member, inviter);
			invite.setInviter(member);
		}

		GPrimitive invitee = data.get(Helpers.staticString("invitee"));
		if ((null != invitee) && (null == invite.getInvitee()))
		{
			GCardMemberDescriptorPrivate member = LibFactory.createCardMemberDescriptor();
			decodeMemberDescriptor(member, invitee);
			invite.setInvitee(member);
		}
	}

	/**
	 * Decodes invite collection data from primitive model representation.
	 * @param card Card to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardInvites(GCardPrivate card, GPrimitive data)
	{
		// Working copy of the current invites; each one matched in the incoming data is removed
		// from it, so whatever remains afterwards was absent from the server list.
		GVector<GCardInvite> invites = (GVector<GCardInvite>)card.getInvites().clone();
		int size = data.size();
		for (int i = 0; i < size; ++i)
		{
			GPrimitive object = data.get(i);

			String inviteId = object.getString(Helpers.staticString("id"));
			GCardInvitePrivate invite = (GCardInvitePrivate)card.findInviteByInviteId(inviteId);
			if (null == invite)
			{
				invite = LibFactory.createCardInvite();
				decodeCardInvite(invite, object);
				card.addInvite(invite);
			}
			else
			{
				decodeCardInvite(invite, object);
				invites.removeElement(invite);
			}
		}

		size = invites.length();
		for (int i = 0; i < size; ++i)
		{
			GCardInvitePrivate invite = (GCardInvitePrivate)invites.elementAt(i);
			String inviteId = invite.getId();
			// Invites without an ID are kept, so locally created entries not yet known to the
			// server survive the sync.
			if (!Helpers.isEmpty(inviteId))
			{
				card.removeInvite(invite);
			}
		}
	}

	/**
	 * Decodes and updates given card member with data from primitive model representation.
	 * @param member Card member to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardMember(GCardMemberPrivate member, GPrimitive data)
	{
		member.setId(data.getString(Helpers.staticString("id")));
		member.setUserId(data.getString(Helpers.staticString("user_id")));
		member.setCardId(data.getString(Helpers.staticString("card_id")));
		member.setCreatedTime(data.getLong(Helpers.staticString("created_time")));
		member.setLastModifiedTime(data.getLong(Helpers.staticString("last_modified")));

		GPrimitive state = data.get(Helpers.staticString("state"));
		if (null != state)
		{
			// Assumes the member always has a state object; a null state would fail on the cast
			// target.
			decodeMemberState((GCardMemberStatePrivate)member.getState(), state);
		}

		GPrimitive ticket = data.get(Helpers.staticString("ticket"));
		if (null != ticket)
		{
			// Create new ticket instance, if ticket has changed
			if (isTicketChanged((GCardTicketPrivate)member.getTicket(), ticket))
			{
				GCardTicketPrivate newTicket = LibFactory.createCardTicket(1);
				newTicket.setCardId(member.getCardId());
				decodeTicketDetails(newTicket, ticket);
				member.setTicket(newTicket);
			}
		}
		else
		{
			// Ticket is gone?
			member.setTicket(null);
		}

		// Same rule as the ticket above: an absent request clears it, a changed invite code
		// replaces it.
		GPrimitive request = data.get(Helpers.staticString("request"));
		if (null != request)
		{
			if (isTicketChanged((GCardTicketPrivate)member.getRequest(), request))
			{
				GCardTicketPrivate newTicket = LibFactory.createCardTicket(2);
				newTicket.setCardId(member.getCardId());
				decodeTicketDetails(newTicket, request);
				member.setRequest(newTicket);
			}
		}
		else
		{
			member.setRequest(null);
		}

		member.setInviteId(data.getString(Helpers.staticString("invite_id")));

		// The decoded inviter descriptor is attached to the member once and not overwritten.
		GPrimitive inviter = data.get(Helpers.staticString("inviter"));
		if ((null != inviter) && (null == member.getInviter()))
		{
			GCardMemberDescriptorPrivate inviterMember =
				LibFactory.createCardMemberDescriptor();
			decodeMemberDescriptor(inviterMember, inviter);
			member.setInviter(inviterMember);
		}
	}

	/**
	 * Decodes card member descriptor data from primitive model representation.
	 * @param member Card member to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeMemberDescriptor(GCardMemberDescriptorPrivate member,
											  GPrimitive data)
	{
		member.setId(data.getString(Helpers.staticString("id")));
		member.setUserId(data.getString(Helpers.staticString("user_id")));
		member.setCardId(data.getString(Helpers.staticString("card_id")));
	}

	/**
	 * Decodes member collection data for given card from primitive model representation.
	 * @param card Card to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardMembers(GCardPrivate card, GPrimitive data)
	{
		// Members are matched by member ID first, then by user ID, so a member created locally
		// without a server ID is merged rather than duplicated.
		GVector<GCardMember> members = (GVector<GCardMember>)card.getMembers().clone();
		int size = data.size();
		for (int i = 0; i < size; ++i)
		{
			GPrimitive object = data.get(i);

			GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(
				object.getString(Helpers.staticString("id")));
			if (null == member)
			{
				member = (GCardMemberPrivate)card.findMemberByUserId(
					object.getString(Helpers.staticString("user_id")));
			}
			if (null == member)
			{
				member = LibFactory.createCardMember();
				decodeCardMember(member, object);
				card.addMember(member);
			}
			else
			{
				decodeCardMember(member, object);
				members.removeElement(member);
			}
		}

		size = members.length();
		for (int i = 0; i < size; ++i)
		{
			GCardMemberPrivate member = (GCardMemberPrivate)members.elementAt(i);
			// Unlike invites and cards, leftover members are removed even when they have no ID.
			card.removeMember(member);
		}
	}

	/**
	 * Decodes and updates the given card object with data from primitive model representation.
	 * @param object Card object to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardObject(GCardObjectPrivate object, GPrimitive data)
	{
		// The raw data is stored whole, so keys not decoded below remain reachable through
		// getData.
		object.setData(data);
		object.setId(data.getString(Helpers.staticString("id")));
		object.setMemberId(data.getString(Helpers.staticString("member_id")));
		object.setUserId(data.getString(Helpers.staticString("user_id")));

		String type = data.getString(Helpers.staticString("type"));
		if (Helpers.safeEquals(type, BrirotoConstants.CARD_OBJECT_TYPE_POI()))
		{
			// The casts rely on the object having been created by newCardObject from data with the
			// same type; a type change between updates on an existing object would fail here.
			PoiSerializer.readPoi(((GCardObjectPoiPrivate)object).getPoi(), data);
		}
		else if (Helpers.safeEquals(type, BrirotoConstants.CARD_OBJECT_TYPE_INVITE()))
		{
			String inviteCode = data.getString(Helpers.staticString("invite_code"));
			((GCardObjectInvitePrivate)object).setInviteCode(inviteCode);
		}
		else
		{
			object.setType(type);
		}
	}

	/**
	 * Decodes object collection data for given card from primitive model representation.
	 * @param card Card to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardObjects(GCardPrivate card, GPrimitive data)
	{
		// Objects not present in the incoming array are removed from the card, with no ID check.
		GVector<GCardObject> deleted = (GVector<GCardObject>)card.getObjects().clone();
		int size = data.size();
		for (int i = 0; i < size; ++i)
		{
			GPrimitive object = data.get(i);

			GCardObjectPrivate newObject = (GCardObjectPrivate)card.findObjectByObjectId(
				object.getString(Helpers.staticString("id")));
			if (null == newObject)
			{
				newObject = newCardObject(object);
				decodeCardObject(newObject, object);
				card.addObjectInternal(newObject);
			}
			else
			{
				decodeCardObject(newObject, object);
				deleted.removeElement(newObject);
			}
		}

		size = deleted.length();
		for (int i = 0; i < size; ++i)
		{
			GCardObjectPrivate deletedObject = (GCardObjectPrivate)deleted.elementAt(i);
			card.removeObject(deletedObject);
		}
	}

	/**
	 * Decodes and updates given card member request or ticket with data from primitive model
	 * representation.
	 * @param request Card member request or ticket to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeTicketDetails(GCardTicketPrivate request, GPrimitive data)
	{
		request.setInviteCode(TicketCode.cleanupInviteCode(data.getString(Helpers.staticString("invite_code"))));
		request.setTicketId(data.getString(Helpers.staticString("ticket_id")));
		request.setReference(data.getString(Helpers.staticString("reference")));
		request.setCreatedTime(data.getLong(Helpers.staticString("created_time")));

		GPrimitive invitees = data.get(Helpers.staticString("invitees"));
		if (null != invitees)
		{
			String data_type = invitees.getString(Helpers.staticString("type"));
			// Only the "list" form of invitees is decoded; other forms are ignored. Invitees are
			// appended to any already on the ticket.
			if (!Helpers.isEmpty(data_type) && data_type.equals("list"))
			{
				GPrimitive inviteeArray = invitees.get(Helpers.staticString("list"));
				int inviteeCount = inviteeArray.size();
				for (int i = 0; i < inviteeCount; ++i)
				{
					GPrimitive inviteeData = inviteeArray.get(i);
					GCardMemberDescriptorPrivate invitee =
						LibFactory.createCardMemberDescriptor();
					invitee.setId(inviteeData.getString(Helpers.staticString("member_id")));
					// Uses the card ID the caller set on the ticket before decoding, so callers
					// set it first.
					invitee.setCardId(request.getCardId());
					request.addCardMember(invitee);
				}
			}
		}
	}

	/**
	 * Decodes and updates card type data from primitive model representation.
	 * @param cardType Card type to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCardType(GCardTypePrivate cardType, GPrimitive data)
	{
		cardType.setId(data.getString(Helpers.staticString("id")));
		cardType.setName(data.getString(Helpers.staticString("name")));
		cardType.setCategory(data.getString(Helpers.staticString("category")));
		cardType.setDescription(data.getString(Helpers.staticString("description")));

		GPrimitive notifications = data.get(Helpers.staticString("notifications"));
		if (null != notifications)
		{
			GPrimitive items = notifications.get(Helpers.staticString("items"));
			if (null != items)
			{
				cardType.clearNotifications();
				int size = items.size();
				for (int i = 0; i < size; ++i)
				{
					GPrimitive item = items.get(i);
					cardType.addNotification(item);
				}
			}
		}
	}

	/**
	 * Decodes and updates card collection data for given card manager from primitive model
	 * representation.
	 * @param manager Card manager to update.
	 * @param data Primitive data to be used for update.
	 */
	public static void decodeCards(GCardManagerPrivate manager, GPrimitive data)
	{
		GVector<GCard> cards = (GVector<GCard>)manager.getCards().clone();
		int size = data.size();
		for (int i = 0; i < size; ++i)
		{
			GPrimitive object = data.get(i);

			GCardPrivate card = (GCardPrivate)manager.findCardByCardId(
				object.getString(Helpers.staticString("id")));
			if (null == card)
			{
				card = LibFactory.createCard();
				// New cards start in state 16; cards already on the manager keep their state.
				card.setState(16);
				decodeCard(card, object);
				manager.addCard(card);
			}
			else
			{
				decodeCard(card, object);
				cards.removeElement(card);
			}
		}

		size = cards.length();
		for (int i = 0; i < size; ++i)
		{
			GCardPrivate card = (GCardPrivate)cards.elementAt(i);
			String cardId = card.getId();
			// Cards with no ID, or in state 8, are kept even though the server list omits them.
			if (!Helpers.isEmpty(cardId) && 8 != card.getState())
			{
				manager.removeCard(card);
			}
		}
	}

	/**
	 * Checks if member ticket has changed in update
	 * @param ticket Previous ticket instance
	 * @param data Ticket data from latest data update
	 * @return Returns true if ticket has changed since previous update
	 */
	public static boolean isTicketChanged(GCardTicketPrivate ticket, GPrimitive data)
	{
		// Was there no previous ticket details?
		if (null == ticket)
		{
			return true;
		}

		// Compare the invite codes
		return !Helpers.safeEquals(
			TicketCode.cleanupInviteCode(data.getString(Helpers.staticString("invite_code"))),
			ticket.getInviteCode());
	}

	/**
	 * Decodes data from primitive model for member state.
	 * @param state Card member state to update.
	 * @param data Primitive data to decode
	 */
	public static void decodeMemberState(GCardMemberStatePrivate state, GPrimitive data)
	{
		state.setLastAcknowledgeTime(data.getLong(Helpers.staticString("last_acknowledged_time")));
	}

	/**
	 * Decodes created time data from primitive model for card ticket.
	 * @param ticket Ticket to be populated with created time from model
	 * @param data Primitive data to decode
	 */
	public static void decodeTicketCreatedTime(GCardTicketPrivate ticket, GPrimitive data)
	{
		ticket.setCreatedTime(data.getLong(Helpers.staticString("created_time")));
	}
}
