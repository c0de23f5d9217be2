package com.briroto.android.debug;

import android.annotation.SuppressLint;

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
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GGroupPrivate;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GLocationManagerPrivate;
import com.briroto.android.lib.GServerPost;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.json.JsonSerializer;

@SuppressLint("DefaultLocale")
public class GDBFormatter
{
	public static String formatGeneral(GBrirotoPrivate briroto)
	{
		// Clear the shared buffer so text left over from the previous format call is not included.
		output.setLength(0);
		output.append("\nBRIROTO\n");
		String baseUrl = briroto.getBaseUrl();
		output.append("Server:\t" + baseUrl + "\n");
		output.append("Key:\t\t" + briroto.getApiKey() + "\n");

		GConfigPrivate config = (GConfigPrivate) briroto.getConfig();
		if (null != config) {
			output.append("\nCONFIG\n");
			GPrimitive account = config.getAccount(baseUrl);
			output.append("Account:\t" + (null != account ? JsonSerializer.toString(account) : EMPTY_TEXT) + "\n");
		}

		output.append("\nSERVER POST\n");
		GServerPost serverPost = briroto.getServerPost();
		if (null != serverPost)
		{
			String token = serverPost.getAccessToken();
			output.append("Token:\t" + (null != token ? token : EMPTY_TEXT) + "\n");
			output.append("isSomeoneWatching:\t" + briroto.getHistoryManager().isSomeoneWatching() + "\n");
			output.append("Rate:\t" + serverPost.getPostRate() + "\n");
			output.append("Agent:\t" + serverPost.getUserAgent() + "\n");
		}

		output.append("\nDIRECTIONS\n");
		GDirectionsManager directions = briroto.getDirectionsManager();
		if (null != directions)
		{
			String activity = activityName(directions.getDeviceActivity());
			output.append("Activity:\t" + activity + "\n");
			String travel = travelModeName(directions.getTravelMode());
			output.append("Travel:\t" + travel + "\n");
		}

		output.append("\nLOCATION\n");
		GLocationManagerPrivate locationManager = (GLocationManagerPrivate) briroto.getLocationManager();
		if (null != locationManager)
		{
			String provider = locationManager.getLocationProvider().toString();
			output.append("Provider: " + provider + "\n");

			GLocation location = locationManager.getLocation();
			if (null != location)
			{
				output.append("loc:\t" + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getTime());
				// Age of the fix in whole seconds, assuming both times are in milliseconds:
				// briroto time 1,000,000 and fix time 985,500 give 14500 / 1000 = 14, with the
				// remainder truncated.
				long since = (briroto.getTime() - location.getTime()) / 1000;
				output.append(" ago: " + since + "\n");
			}

			output.append("\nPROFILES\n");
			GLocationProfile current = locationManager.getCurrentProfile();
			// Profiles are listed only when a current profile exists, so the marker always has
			// something to compare against.
			if (null != current)
			{
				// Profile indices: 3 = watched, 2 = not watched, 1 = foreground, 0 = background
				output.append(formatProfile("IS_WATCHED", locationManager.getProfile(3), current));
				output.append(formatProfile("NOT_WATCHED", locationManager.getProfile(2), current));
				output.append(formatProfile("FOREGROUND", locationManager.getProfile(1), current));
				output.append(formatProfile("BACKGROUND", locationManager.getProfile(0), current));
			}
		}

		output.append("\nNETWORK\n");
		GNetworkManager networkManager = briroto.getNetworkManager();
		if (null != networkManager)
		{
			output.append("init:\t" + networkManager.isInitialDataReceived() + "\n");
			output.append("error:\t" + networkManager.isNetworkError() + "\n");
		}

		output.append("\nBATTERY\n");
		GBatteryManager batteryManager = briroto.getBatteryManager();
		if (null != batteryManager)
		{
			output.append("good:\t" + batteryManager.isBatteryLevelGood() + "\n");
			output.append("ok:\t" + batteryManager.isBatteryOk() + "\n");
		}

		output.append("\nPUSH\n");
		if (null != config)
		{
			output.append("provider:\t" + Platform.getPushType() + "\n");
			String token = config.getRegistrationToken(Platform.getPushType());
			// A null token is shown as "Not registered" instead of EMPTY_TEXT, to tell an
			// unregistered device apart from an empty value.
			token = (null == token) ? "Not registered" : token;
			output.append("token:\t\t" + token + "\n");
		}

		return output.toString();
	}

	/**
	 * Returns a new buffer per call rather than using the shared one, so it can be appended into
	 * the shared buffer while formatGeneral is building it.
	 */
	public static StringBuffer formatProfile(String name, GLocationProfile profile, GLocationProfile current)
	{
		StringBuffer s = new StringBuffer(256);
		// Identity comparison, not equals: only the profile object the manager currently holds
		// gets the " <<<< " marker.
		boolean isCurrent = (profile == current);
		s.append("name :\t" + name + (isCurrent ? " <<<< " : "") + "\n");
		s.append("mode:\t" + profile.getMode() + "\n");
		s.append("source:\t" + profile.getSource() + "\n");
		s.append("priority:\t" + profile.getPriority() + "\n");
		s.append("distance:\t" + profile.getDistance() + "\n");
		s.append("freq:\t" + profile.getFrequency() + "\n");
		return s;
	}

	public static String formatUser(GUserPrivate user, GBrirotoPrivate briroto)
	{
		output.setLength(0);

		String name = user.getNickname();
		GLocation location = user.getLocation();
		String id = user.getId();
		// Cast assumes every avatar implements GImagePrivate; any other implementation throws
		// ClassCastException here.
		String url = ((GImagePrivate)user.getAvatar()).getUrl();
		// Round-trips the text through the platform default charset, so characters that charset
		// cannot encode come out replaced.
		output.append("name:\t" + (Helpers.isEmpty(name)   ? EMPTY_TEXT : new String(name.getBytes())) + "\n");
		output.append("owner:\t" + (Helpers.isEmpty(id)   ? EMPTY_TEXT : new String(id.getBytes())) + "\n");
		output.append("avatar:\t" + (Helpers.isEmpty(url)   ? EMPTY_TEXT : new String(url.getBytes())) + "\n");
		if (null != location)
		{
			output.append("loc:\t" + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getTime());
			// This branch has no trailing newline, so the subscriber header that follows starts
			// after two newlines instead of three.
			output.append(" ago: " + (briroto.getTime() - location.getTime()) / 1000);
		}

		appendSubscribers(user, output);

		return output.toString();
	}

	public static String formatTicket(GTicketPrivate ticket, GBrirotoPrivate briroto)
	{
		output.setLength(0);

		String id = ticket.getId();
		output.append("id:\t\t" + (Helpers.isEmpty(id)   ? EMPTY_TEXT : new String(id.getBytes())) + "\n");
		output.append("watching:\t\t" + ticket.isWatching() + "\n");
		output.append("isSomeoneWatching:\t" + ticket.isSomeoneWatching() + "\n");
		output.append("mine:\t\t" + ticket.isMine() + "\n");
		// Ends with a tab rather than a newline, so status prints on the same line as code; the
		// end and rem fields are paired in the same way.
		output.append("code:\t" + safeStr(ticket.getCode()) + "\t");
		output.append("status:\t" + ticketStateName(ticket.getState()) + "\n");
		output.append("completed:\t" + ticket.isCompleted() + "\n");
		output.append("start:\t" + ticket.getStartTime() + "\n");
		output.append("end:\t\t" + ticket.getExpireTime() + "\t");
		// Seconds until expiry; this is negative once the ticket has expired, e.g. expire 10,000
		// with briroto time 25,000 gives -15.
		long ends = (ticket.getExpireTime() - briroto.getTime()) / 1000;
		output.append("rem:\t" + ends + "\n");
		output.append("duration:\t" + ticket.getDuration() + "\n");
		output.append("message:\t" + safeStr(ticket.getMessage()) + "\n");

		output.append("dest:\t\t");
		GPlace dest = ticket.getDestination();
		if (null != dest)
		{
			output.append(dest.getLatitude() + ",");
			output.append(dest.getLongitude() + ", ");
			output.append(safeStr(dest.getName()));
		}
		else {
			output.append(EMPTY_TEXT);
		}
		output.append("\n");

		output.append("recip:\n");
		GArray<GInvite> invites = ticket.getInvites();
		// A ticket with no invites prints only the "recip:" header.
		for (int i = 0; i < invites.length(); i++)
		{
			GInvite invite = invites.at(i);
			String body = invite.getText();

			output.append("i: " + safeStr(invite.getCode()));
			output.append(", " + safeStr(invite.getAddress()));
			output.append(", " + inviteTypeName(invite.getType()));
			output.append(", " + safeStr(invite.getSubtype()));
			output.append(", " + inviteStateName(invite.getState()));
			output.append("\n");

			output.append("cr: " + invite.getCreatedTime() + ", ");
			output.append("lv: " + invite.getLastViewTime());
			output.append("\n");
			output.append("vc: " + invite.getViewers() + ", ");
			output.append("ving: " + invite.getViewing());

			// The body line is added only when text is present, keeping each invite at a fixed
			// three lines otherwise.
			if (!Helpers.isEmpty(body))
			{
				output.append("\nbody: " + new String(body.getBytes()));
			}
			output.append("\n");
		}

		output.append("track:\t" + ticket.getTrack().length() + "\t");
		output.append("next:\t\t" + ticket.getNext() + "\n");

		long etaTime = ticket.getEtaTs();
		output.append("eta: " + ticket.getEta() + ", eta time: " + ticket.getEtaTs() + ", ");
		// Seconds since the ETA timestamp. If no ETA was ever set, etaTime may be zero or small,
		// and the result is then roughly the whole current time in seconds.
		output.append("since:\t" + (briroto.getTime() - etaTime) / 1000 + "\n");

		appendSubscribers(ticket, output);

		return output.toString();
	}

	public static String formatGroup(GGroupPrivate group, GBrirotoPrivate briroto)
	{
		output.setLength(0);

		String id = group.getId();
		String name = group.getName();
		output.append("id:\t\t" + (Helpers.isEmpty(id)  ? EMPTY_TEXT : new String(id.getBytes())) + "\n");
		output.append("name:\t" + (Helpers.isEmpty(name)  ? EMPTY_TEXT : new String(name.getBytes())) + "\n");
		output.append("\n");

		GArray<GGroupMember> members = group.getMembers();
		// Every member gets a "MEMBER:" header even when it has neither a user nor a ticket.
		for (int i = 0; i < members.length(); i++)
		{
			output.append("MEMBER:\n");
			GGroupMember groupMember = members.at(i);
			GUser user = groupMember.getUser();
			GTicket ticket = groupMember.getTicket();
			if (null != user)
			{
				String userId = user.getId();
				output.append("userId:\t" + (Helpers.isEmpty(userId) ? EMPTY_TEXT : new String(userId.getBytes())) + "\n");
			}
			if (null != ticket)
			{
				String ticketId = ticket.getId();
				output.append("ticketId:\t" + (Helpers.isEmpty(ticketId) ? EMPTY_TEXT : new String(ticketId.getBytes())) + "\n");
			}
		}

		appendSubscribers(group, output);

		return output.toString();
	}

	/**
	 * Codes outside 0..5 map to an empty string rather than failing, and travelModeName,
	 * inviteTypeName and inviteStateName handle unknown codes the same way.
	 */
	private static String activityName(int activity)
	{
		String name = "";
		switch (activity)
		{
			case 0:		name = "UNKNOWN";	break;
			case 1:		name = "IN_VEHICLE";break;
			case 2:		name = "ON_BICYCLE";break;
			case 3:		name = "ON_FOOT";	break;
			case 4:		name = "STILL";		break;
			case 5:		name = "TILTING";	break;
			default: 	name = "";			break;
		}
		return name;
	}

	private static String travelModeName(int travelMode)
	{
		String name = "";
		switch (travelMode)
		{
			case 0:		name = "DEFAULT";	break;
			case 1:		name = "DRIVING";	break;
			case 2:		name = "BYCYCLING";	break;
			case 3:		name = "WALKING";	break;
			case 4:		name = "AIRLINE";	break;
			default: 	name = "";			break;
		}
		return name;
	}

	/**
	 * Ticket state is converted with the ticket state helper from BrirotoTools, then upper-cased.
	 */
	private static String ticketStateName(int state)
	{
		return BrirotoTools.ticketStateEnumToString(state).toUpperCase();
	}

	private static String inviteTypeName(int type)
	{
		String name = "";
		switch (type)
		{
			case 0:		name = "UNKNOWN";	break;
			case 1:		name = "ACCOUNT";	break;
			case 2:		name = "EMAIL";		break;
			case 3:		name = "SMS";		break;
			case 4:		name = "TWITTER";	break;
			case 5:		name = "FACEBOOK";	break;
			case 6:		name = "LINK";		break;
			case 7:		name = "GROUP";		break;
			default: 	name = "";			break;
		}
		return name;
	}

	private static String inviteStateName(int state)
	{
		String name = "";
		switch (state)
		{
			case 0:		name = "NONE";					break;
			case 1:		name = "SERVERSENDING";			break;
			case 2:		name = "CLIENTSENDING";			break;
			case 3:		name = "NEEDTOSEND";			break;
			case 4:		name = "SUCCEEDED";				break;
			case 5:		name = "DELETING";				break;
			case 6:		name = "DELETED";				break;
			case 7:		name = "FAILED_TO_CREATE";		break;
			case 8:		name = "FAILED_TO_SEND";		break;
			case 9:		name = "FAILED_TO_DELETE";		break;
			default: 	name = "";						break;
		}
		return name;
	}

	/**
	 * Null and empty strings both become EMPTY_TEXT, so the output never prints "null" for these
	 * fields.
	 */
	private static String safeStr(String str) {
		return Helpers.isEmpty(str) ? EMPTY_TEXT : str;
	}

	/**
	 * Appends each listener as its hash code in hex followed by toString(), so two listeners with
	 * identical text can still be told apart.
	 */
	private static void appendSubscribers(GEventSink eventSink, StringBuffer output)
	{
		output.append("\n\nSUBSCRIBERS:");

		GArray<GEventListener> subscribers = eventSink.getListeners();
		int count = subscribers.length();
		for (int i = 0; i < count; ++i)
		{
			GEventListener listener = subscribers.at(i);
			output.append("\n0x" + Integer.toHexString(listener.hashCode()) + ": " + listener.toString());
		}
	}

	private static final String EMPTY_TEXT = "<empty>";
	/**
	 * Single buffer shared by every format method; each one clears it with setLength(0) first, so
	 * a returned String is only valid as a snapshot and two threads formatting at once will
	 * interleave or wipe each other's text.
	 */
	private static StringBuffer output = new StringBuffer();
}
