package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Formats debug info.
 */
public class DebugFormatter
{
	/**
	 * Gets the general debug info.
	 * @param briroto The instance of Briroto.
	 * @return General debug info.
	 */
	public static String general(GBrirotoPrivate briroto)
	{
		StringBuilder output = CoreFactory.createStringBuilder(1000);

		// App info.
		String server = briroto.getBaseUrl();
		String key = briroto.getApiKey();
		output.append("BRIROTO");
		output.append("\nPlatform version: ");
		output.append(briroto.getApiVersionFull());
		output.append("\nServer:\t");
		output.append(server);
		output.append("\nKey:\t\t");
		output.append(key);
		output.append("\nShow Siblings:\t");
		appendBoolean(output, briroto.areSiblingTicketsAllowed());
		output.append("\n");

		// Config info.
		output.append("\nCONFIG\n");
		// The config is kept for the PUSH section below, which is skipped when the config is null.
		GConfigPrivate config = (GConfigPrivate)briroto.getConfig();
		if (config != null) {
			// The account is looked up by the same base URL that is shown as the server above.
			GPrimitive account = config.getAccount(server);
			output.append("Account:\t");
			appendStringOrEmpty(output, CoreTools.primitiveToString(account));
			output.append("\nDevice ID:\t");
			output.append(config.getDeviceId());
			output.append("\n");
		}

		// Server Post info.
		output.append("\nSERVER POST\n");
		GServerPost server_info = briroto.getServerPost();
		if (server_info != null) {
			String token = server_info.getAccessToken();
			output.append("Token:\t");
			appendStringOrEmpty(output, token);
			output.append("\nisSomeoneWatching:\t");
			appendBoolean(output, briroto.getHistoryManager().isSomeoneWatching());
			output.append("\nRate:\t");
			output.append(server_info.getPostRate());
			output.append("\nAgent:\t");
			output.append(server_info.getUserAgent());
			output.append("\n");
		}

		// Directions info.
		output.append("\nDIRECTIONS\n");
		GDirectionsManager dir_info = briroto.getDirectionsManager();
		if (dir_info != null) {
			output.append("Activity:\t");
			output.append(activityName(dir_info.getDeviceActivity()));
			output.append("\nTravel:\t");
			output.append(travelModeName(dir_info.getTravelMode()));
			output.append("\n");
		}

		// Location Manager info.
		output.append("\nLOCATION\n");
		GLocationManagerPrivate loc = (GLocationManagerPrivate)briroto.getLocationManager();
		if (loc != null) {
			// Providers.
			output.append("Location Provider:\t");
			GLocationProvider impl = loc.getLocationProvider();
			appendStringOrEmpty(output, (impl == null) ? null : impl.toString());
			output.append("\nProximity Provider:\t");
			GProximityProvider prox = loc.getProximityProvider();
			appendStringOrEmpty(output, (prox == null) ? null : prox.toString());

			// Current location.
			appendLocation(output, loc.getLocation(), briroto);

			// Profiles.
			output.append("\n\nPROFILES\n");
			GLocationProfile current_profile = loc.getCurrentProfile();
			if (current_profile != null) {
				// Profiles are listed from index 3 down to 0; the whole section is skipped when no
				// current profile is set, because the marker in appendProfile compares against it.
				appendProfile(output, Helpers.staticString("IS_WATCHED"), loc.getProfile(3), current_profile);
				appendProfile(output, Helpers.staticString("NOT_WATCHED"), loc.getProfile(2), current_profile);
				appendProfile(output, Helpers.staticString("FOREGROUND"), loc.getProfile(1), current_profile);
				appendProfile(output, Helpers.staticString("BACKGROUND"), loc.getProfile(0), current_profile);
			}
		}

		// Network Manager info.
		output.append("\nNETWORK\n");
		GNetworkManager net_info = briroto.getNetworkManager();
		if (net_info != null) {
			output.append("init:\t");
			appendBoolean(output, net_info.isInitialDataReceived());
			output.append("\nerror:\t");
			appendBoolean(output, net_info.isNetworkError());
			output.append("\n");
		}

		// Battery Manager info.
		output.append("\nBATTERY\n");
		GBatteryManager battery_info = briroto.getBatteryManager();
		if (battery_info != null) {
			output.append("good:\t");
			appendBoolean(output, battery_info.isBatteryLevelGood());
			output.append("\nok:\t");
			appendBoolean(output, battery_info.isBatteryOk());
			output.append("\n");
		}

		// Push info.
		output.append("\nPUSH\n");
		if (config != null) {
			output.append("provider:\t");
			output.append(Platform.getPushType());
			output.append("\ntoken:\t");
			// An empty or missing registration token for the platform's push type prints as "Not
			// Registered" instead of "<empty>".
			String push_info = config.getRegistrationToken(Platform.getPushType());
			if (Helpers.isEmpty(push_info)) {
				output.append("Not Registered");
			} else {
				output.append(push_info);
			}
			output.append("\n");
		}

		// Platform properties
		{
			// This section header is written only when properties exist, unlike the other
			// sections, whose headers always appear even when their manager is null.
			GPrimitive props = Platform.getPropertyMap();
			if (props != null) {
				output.append("\nPLATFORM PROPERTIES\n");
				appendPrimitive(output, props, null);
			}
		}

		return output.toString();
	}

	/**
	 * Gets the debug info about the specified group.
	 * @param grp The group for which to output debug info.
	 * @param briroto The main Briroto interface.
	 * @return Debug info for the specified group.
	 */
	public static String group(GGroupPrivate grp, GBrirotoPrivate briroto)
	{
		StringBuilder output = CoreFactory.createStringBuilder(1000);

		// Main info.
		String group_id = grp.getId();
		String group_name = grp.getName();
		output.append("id:\t\t");
		appendStringOrEmpty(output, group_id);
		output.append("\nname:\t");
		appendStringOrEmpty(output, group_name);

		GArray<GGroupMember> members = grp.getMembers();
		// A null member list is treated as empty, so a group with no members prints only its id
		// and name.
		int member_count = (members == null) ? 0 : members.length();
		for (int i = 0; i < member_count; ++i) {
			output.append("\nMEMBER:");
			GGroupMember member = members.at(i);
			GUser user = member.getUser();
			if (user != null) {
				String user_id = user.getId();
				output.append("\nuserId:\t");
				appendStringOrEmpty(output, user_id);
			}
			GTicket ticket = member.getTicket();
			if (ticket != null) {
				String ticket_id = ticket.getId();
				output.append("\nticketId:\t");
				appendStringOrEmpty(output, ticket_id);
			}
		}

		return output.append("\n").toString();
	}

	/**
	 * Gets the debug info about the specified ticket.
	 * @param ticket The ticket for which to output debug info.
	 * @param briroto The main Briroto interface.
	 * @return Debug info for the specified ticket.
	 */
	public static String ticket(GTicketPrivate ticket, GBrirotoPrivate briroto)
	{
		StringBuilder output = CoreFactory.createStringBuilder(1000);

		// Main info.
		String ticket_id = ticket.getId();
		boolean is_mine = ticket.isMine();
		boolean is_watching = ticket.isWatching();
		output.append("id:\t\t");
		appendStringOrEmpty(output, ticket_id);
		output.append("\nmine:\t\t");
		appendBoolean(output, is_mine);
		output.append("\nwatching:\t\t");
		appendBoolean(output, is_watching);

		// More main info.
		String code = ticket.getCode();
		int state = ticket.getState();
		boolean completed = ticket.isCompleted();
		output.append("\ncode:\t");
		appendStringOrEmpty(output, code);
		output.append("\tstatus:\t");
		output.append(ticketStateName(state));
		output.append("\ncompleted:\t\t");
		appendBoolean(output, completed);

		// Time info.
		long now = briroto.getTime();
		long start_time_ms = ticket.getStartTime();
		long end_time_ms = ticket.getExpireTime();
		// Remaining time is the expire time minus the current Briroto time, so it goes negative
		// once the ticket has expired, and it is printed in whole seconds.
		long expire_time_ms = end_time_ms - now;
		output.append("\nstart:\t");
		output.append(start_time_ms);
		output.append("\nend:\t\t");
		output.append(end_time_ms);
		output.append("\trem:\t");
		output.append(expire_time_ms / 1000);
		output.append("\nduration:");
		output.append(ticket.getDuration());

		// Destination / recipient info.
		String message = ticket.getMessage();
		GPlace dest = ticket.getDestination();
		output.append("\nmessage:\t");
		appendStringOrEmpty(output, message);
		output.append("\ndest:\t\t");
		appendDestination(output, dest, briroto);
		output.append("\nrecip:");
		GArray<GInvite> invites = ticket.getInvites();
		// Unlike the member list in group(), invites are not null-checked, so this requires
		// getInvites() to return an array.
		int invite_count = invites.length();
		for (int i = 0; i < invite_count; ++i) {
			GInvite current_invite = invites.at(i);
			output.append("\ni: ");

			// Invite info 1.
			String recip_name = current_invite.getCode();
			String recip_id = current_invite.getAddress();
			int invite_type = current_invite.getType();
			String invite_subtype = current_invite.getSubtype();
			int invite_state = current_invite.getState();
			appendStringOrEmpty(output, recip_name);
			output.append(", ");
			appendStringOrEmpty(output, recip_id);
			output.append(", ");
			output.append(inviteTypeName(invite_type));
			output.append(", ");
			appendStringOrEmpty(output, invite_subtype);
			output.append(", ");
			output.append(sendStateName(invite_state));

			// Invite info 2.
			long created_time_ms = current_invite.getCreatedTime();
			long last_view_time_ms = current_invite.getLastViewTime();
			output.append("\ncr: ");
			output.append(created_time_ms);
			output.append(", lv: ");
			output.append(last_view_time_ms);

			// Invite info 3.
			int viewer_count = current_invite.getViewers();
			int viewing_count = current_invite.getViewing();
			output.append("\nvc: ");
			output.append(viewer_count);
			output.append(", ving: ");
			output.append(viewing_count);

			// Invite info 4.
			String invite_body = current_invite.getText();
			output.append("\nbody: ");
			appendStringOrEmpty(output, invite_body);
		}

		// Track info.
		int track_length = ticket.getTrack().length();
		// Requires getTrack() to be non-null; only the track length is printed, never the points.
		output.append("\ntrack:\t");
		output.append(track_length);
		long next = ticket.getNext();
		output.append("\tnext:\t\t");
		output.append(next);

		// ETA info.
		long eta = ticket.getEta();
		output.append("\neta: ");
		output.append(eta);
		long eta_time = ticket.getEtaTs();
		output.append(", eta time: ");
		output.append(eta_time);
		output.append(", since:\t");
		output.append((briroto.getTime() - eta_time) / 1000);
		// Seconds since the ETA timestamp, truncated toward zero; for example, an ETA stamped
		// 90500 ms before now prints 90.
		output.append("\n");

		// Subscriber info.
		appendSubscribers(output, ticket);

		return output.toString();
	}

	/**
	 * Gets the debug info about the specified user.
	 * @param user The user for which to output debug info.
	 * @param briroto The main Briroto interface.
	 * @return Debug info for the specified user.
	 */
	public static String user(GUserPrivate user, GBrirotoPrivate briroto)
	{
		StringBuilder output = CoreFactory.createStringBuilder(1000);

		// Main info.
		String user_nickname = user.getNickname();
		String user_id = user.getId();
		// Requires the user to have an avatar object; only its URL may be empty, and an empty URL
		// prints as "<empty>".
		String path = user.getAvatar().getUrl();
		output.append("name:\t");
		appendStringOrEmpty(output, user_nickname);
		output.append("\nowner:\t");
		appendStringOrEmpty(output, user_id);
		output.append("\navatar:\t");
		appendStringOrEmpty(output, path);

		// Location info.
		GLocation loc = user.getLocation();
		appendLocation(output, loc, briroto);

		// Subscriber info.
		appendSubscribers(output, user);

		return output.append("\n").toString();
	}

	/**
	 * Appends a LatLng object to the StringBuilder.
	 * @param builder StringBuilder to append to
	 * @param loc LatLng to append
	 */
	private static void appendLatLng(StringBuilder builder, GLatLng loc)
	{
		if (loc != null) {
			builder.append(loc.getLatitude());
			builder.append(", ");
			builder.append(loc.getLongitude());
		}
	}

	/**
	 * Appends a location object to the StringBuilder.
	 * @param builder StringBuilder to append to
	 * @param loc Location to append
	 * @param briroto The main Briroto interface.
	 */
	private static void appendLocation(StringBuilder builder, GLocation loc, GBrirotoPrivate briroto)
	{
		if (loc != null) {
			builder.append("\nloc:\t");
			appendLatLng(builder, loc);
			builder.append(", ");
			builder.append(loc.getTime());
			builder.append(" ago: ");
			// Age in seconds, computed with the Briroto clock rather than the device clock, so it
			// matches the "rem" and "since" values in ticket(); for example, a fix taken 12345 ms
			// earlier prints 12.
			builder.append((briroto.getTime() - loc.getTime()) / 1000);
		}
	}

	/**
	 * Appends a place object to the StringBuilder.
	 * @param builder StringBuilder to append to
	 * @param dest Destination to append
	 * @param briroto The main Briroto interface.
	 */
	private static void appendDestination(StringBuilder builder, GPlace dest, GBrirotoPrivate briroto)
	{
		if (dest != null) {
			// A destination writes a second "dest:" label on a new line, after the caller's label.
			builder.append("\ndest:\t");
			appendLatLng(builder, dest);
			builder.append(", ");
			appendStringOrEmpty(builder, dest.getName());
		} else {
			// With no destination, only the "<empty>" marker is written, so the caller's "dest:"
			// label is followed directly by it.
			appendStringOrEmpty(builder, null);
		}
	}

	/**
	 * Appends a primitive value to the string builder.
	 * @param builder StringBuilder to append to.
	 * @param obj Primitive to append
	 * @param padding Indent string
	 */
	private static void appendPrimitive(StringBuilder builder, GPrimitive obj, StringBuilder padding)
	{
		// Type codes map to map 2, array 1, double 4, long 8, boolean 16 and string 32; any other
		// type appends nothing at all.
		switch (obj.type()) {
			// Map.
			case 2: {
				// Each nesting level adds two spaces to the parent's padding, so keys at depth 2
				// are indented four spaces, and the closing bracket uses the parent's padding.
				StringBuilder padding_child = CoreFactory.createStringBuilder(100);
				if (padding != null) {
					padding_child.append(padding);
				}
				padding_child.append("  ");

				builder.append("{\n");
				Enumeration<String> keys = obj.getKeys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					builder.append(padding_child);
					builder.append(key);
					builder.append(": ");
					// Recursion follows the nesting of the primitive, so the output depth equals
					// the map/array depth. Every entry, including the last, is followed by ",\n".
					appendPrimitive(builder, obj.get(key), padding_child);
					builder.append(",\n");
				}
				if (padding != null) {
					builder.append(padding);
				}
				builder.append("}");
				break;
			}
			// Array.
			case 1: {
				StringBuilder padding_child = CoreFactory.createStringBuilder(100);
				if (padding != null) {
					padding_child.append(padding);
				}
				padding_child.append("  ");

				GArray<GPrimitive> arr = obj.getArray();
				builder.append("[\n");
				// A null array prints as an empty "[\n]" block instead of failing.
				int length = (arr == null) ? 0 : arr.length();
				for (int i = 0; i < length; ++i) {
					builder.append(padding_child);
					appendPrimitive(builder, arr.at(i), padding_child);
					builder.append(",\n");
				}
				if (padding != null) {
					builder.append(padding);
				}
				builder.append("]");
				break;
			}
			// String.
			case 32: {
				builder.append(obj.getString());
				break;
			}
			// Double.
			case 4: {
				builder.append(obj.getDouble());
				break;
			}
			// Long.
			case 8: {
				builder.append(obj.getLong());
				break;
			}
			// Boolean.
			case 16: {
				appendBoolean(builder, obj.getBool());
				break;
			}
		}
	}

	/**
	 * Appends the specified location profile info.
	 * @param output StringBuilder to append to.
	 * @param name Name describing the profile.
	 * @param profile Location profile.
	 * @param current_profile Current location profile being used.
	 */
	private static void appendProfile(StringBuilder output, String name, GLocationProfile profile, GLocationProfile current_profile)
	{
		output.append("name :\t");
		output.append(name);
		// Profiles are compared by reference, so only the very object returned as current is
		// marked with the arrow.
		if (profile == current_profile) {
			output.append(" <<<< ");
		}
		output.append("\nmode:\t");
		// Requires a non-null profile; general() passes getProfile(0..3) without checking them.
		output.append(profile.getMode());
		output.append("\nsource:\t");
		output.append(profile.getSource());
		output.append("\npriority:\t");
		output.append(profile.getPriority());
		output.append("\ndistance:\t");
		output.append(profile.getDistance());
		output.append("\nfreq:\t");
		output.append(profile.getFrequency());
		output.append("\n");
	}

	/**
	 * Appends any subscribers to the string builder.
	 * @param output StringBuilder to append to.
	 * @param sink Object that dispatches events and has subscribers.
	 */
	private static void appendSubscribers(StringBuilder output, GEventSink sink)
	{
		// Subscriber info.
		output.append("\n\nSUBSCRIBERS:\n");
		// A null sink or a null listener list still writes the SUBSCRIBERS header, with no entries
		// under it.
		GArray<GEventListener> listeners = (sink == null) ? null : sink.getListeners();
		int count = (listeners == null) ? 0 : listeners.length();
		for (int i = 0; i < count; ++i) {
			GEventListener elt = listeners.at(i);
			// Listeners are identified by hash code plus toString(), so two listeners with equal
			// text can still be told apart.
			output.append(elt.hashCode());
			output.append(": ");
			output.append(elt.toString());
			output.append("\n");
		}
	}

	/**
	 * Appends a boolean value.
	 * @param output StringBuilder to append to
	 * @param value Boolean value to output
	 */
	private static void appendBoolean(StringBuilder output, boolean value)
	{
		output.append(Helpers.staticString(value ? "true" : "false"));
	}

	/**
	 * Appends a string or, if the value is empty, a "no string" value
	 * @param output StringBuilder to append to.
	 * @param value String to output
	 */
	private static void appendStringOrEmpty(StringBuilder output, String value) {
		// Both null and empty strings print as "<empty>", so the two cases cannot be told apart in
		// the output.
		output.append(Helpers.isEmpty(value) ? Helpers.staticString("<empty>") : value);
	}

	/**
	 * Gets the name of the activity type.
	 * @param value Activity type.
	 * @return Corresponding name.
	 */
	private static String activityName(int value) {
		String str = "";
		// Unknown activity codes map to an empty string rather than failing; the same rule applies
		// to the other name lookups below.
		switch (value) {
			case 4: {
				str = Helpers.staticString("STILL");
				break;
			}
			case 3: {
				str = Helpers.staticString("ON_FOOT");
				break;
			}
			case 2: {
				str = Helpers.staticString("ON_BICYCLE");
				break;
			}
			case 1: {
				str = Helpers.staticString("IN_VEHICLE");
				break;
			}
			case 5: {
				str = Helpers.staticString("TILTING");
				break;
			}
			case 0: {
				str = Helpers.staticString("UNKNOWN");
				break;
			}
			default: {
				str = Helpers.staticString("");
				break;
			}
		}
		return str;
	}

	/**
	 * Gets the name of the send state.
	 * @param value Send state.
	 * @return Corresponding name.
	 */
	private static String sendStateName(int value) {
		String str = "";
		switch (value) {
			case 0:
				str = Helpers.staticString("NONE");
				break;
			case 1:
				str = Helpers.staticString("SERVERSENDING");
				break;
			case 2:
				str = Helpers.staticString("CLIENTSENDING");
				break;
			case 3:
				str = Helpers.staticString("NEEDTOSEND");
				break;
			case 4:
				str = Helpers.staticString("SUCCEEDED");
				break;
			case 5:
				str = Helpers.staticString("DELETING");
				break;
			case 6:
				str = Helpers.staticString("DELETED");
				break;
			case 7:
				str = Helpers.staticString("FAILED_TO_CREATE");
				break;
			case 8:
				str = Helpers.staticString("FAILED_TO_SEND");
				break;
			case 9:
				str = Helpers.staticString("FAILED_TO_DELETE");
				break;
			default:
				str = Helpers.staticString("");
				break;
		}
		return str;
	}

	/**
	 * Gets the name of the ticket state.
	 * @param value Ticket state.
	 * @return Corresponding name.
	 */
	private static String ticketStateName(int value) {
		String str = "";
		// Ticket states are single-bit values, so a value with more than one bit set matches no
		// case and prints as empty.
		switch (value) {
			case 1:
				str = Helpers.staticString("NONE");
				break;
			case 2:
				str = Helpers.staticString("ADDING");
				break;
			case 4:
				str = Helpers.staticString("INVALID");
				break;
			case 16:
				str = Helpers.staticString("ACTIVE");
				break;
			case 32:
				str = Helpers.staticString("EXPIRING");
				break;
			case 64:
				str = Helpers.staticString("EXPIRED");
				break;
			case 128:
				str = Helpers.staticString("DELETING");
				break;
			case 256:
				str = Helpers.staticString("DELETED");
				break;
			case 512:
				str = Helpers.staticString("FAILED_TO_CREATE");
				break;
			default:
				str = Helpers.staticString("");
				break;
		}
		return str;
	}

	/**
	 * Gets the type of the invite.
	 * @param value Invite type.
	 * @return Corresponding name.
	 */
	private static String inviteTypeName(int value) {
		return BrirotoTools.inviteTypeEnumToString(value);
	}

	/**
	 * Gets the name of the travel mode.
	 * @param value Travel mode.
	 * @return Corresponding name.
	 */
	private static String travelModeName(int value) {
		String str = "";
		switch (value) {
			case 2:
				str = Helpers.staticString("CYCLE");
				break;
			case 1:
				str = Helpers.staticString("DRIVE");
				break;
			case 4:
				str = Helpers.staticString("AIRLINE");
				break;
			case 3:
				str = Helpers.staticString("WALK");
				break;
			case 0:
				str = Helpers.staticString("DEFAULT");
				break;
			default:
				str = Helpers.staticString("");
				break;
		}
		return str;
	}

}
