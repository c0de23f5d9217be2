/*
 * Builds a plain-text debug report as a share intent, dumps content-provider query results as
 * quoted comma-separated rows, and, at low debug levels, attaches one logging listener to every
 * event sink it can reach. The static _objectEventLogger is created once on the first qualifying
 * startEventLoggerIfNeeded call and reused afterwards. It walks the root object's managers, users,
 * tickets and groups to register itself. It also extends its reach from inside eventsOccurred
 * whenever an event carries a user, group or sink.
 */
package com.briroto.android.glympseexpress;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.EventsFormatter;

import java.io.File;
import java.io.PrintStream;

public abstract class DebugHelpers
{
	public static Intent getShareReportIntent()
	{
		StringBuilder sb = new StringBuilder();

		// The shared report text comes first; the gallery activity lines are appended after two
		// blank lines.
		DebugBase.appendReport(App.instance(), sb);

		sb.append("\n\n");

		// The outer try covers a failing package query, and the inner try per entry lets one bad
		// entry be logged and skipped without losing the rest.
		try {
			PackageManager packageManager = App.instance().getPackageManager();
			for (ResolveInfo info : Helpers.emptyIfNull(packageManager.queryIntentActivities(Util.getGalleryIntent(), 0))) {
				try {
					if (info.activityInfo != null) {
						// Entries missing a package or class name add no line to the report.
						if (!Helpers.isEmpty(info.activityInfo.packageName) &&
							!Helpers.isEmpty(info.activityInfo.name)) {
							sb.append(String.format("Gallery App:%s, Package:%s, Class:%s\n",
													info.loadLabel(packageManager),
													info.activityInfo.packageName,
													info.activityInfo.name));
						}
					}
				} catch (Throwable ex) {
					Debug.ex(ex, false);
				}
			}
		} catch (Throwable ex) {
			Debug.ex(ex, false);
		}

		// The intent is only built and returned, and the caller decides how to launch it.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		intent.putExtra(Intent.EXTRA_SUBJECT, "Pathlight Debug Report");
		return intent;
	}

	public static void startEventLoggerIfNeeded(GBriroto briroto)
	{
    	// The logger is only installed at debug level 1 or lower. Repeat calls walk the object
    	// graph again, but addSink keeps each sink from getting the listener twice.
    	if (Debug.getLevel() <= 1) {
	    	if (null == _objectEventLogger) {
	            _objectEventLogger = new ObjectEventLogger();
	    	}
			_objectEventLogger.addTheWorld(briroto);
    	}
	}

	public static void dumpDatabase(String temporaryFilename, ContentResolver contentResolver, Uri uri)
	{
		// Null projection, selection, arguments and sort order ask ContentResolver for every
		// column and row in the provider's default order.
		DebugHelpers.dumpDatabase(temporaryFilename, contentResolver, uri, null, null, null, null);
	}

	public static void dumpDatabase(String temporaryFilename, ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Debug.log(2, "-------------------------------------------------------------------------------");
		Debug.log(2, "Dump of database " + uri.toString());
		Debug.log(2, "-------------------------------------------------------------------------------");

		PrintStream printStream = null;
		Cursor cursor = null;
		try {
			// A file is written only for a non-empty name, under a folder in external storage. If
			// opening it throws, the catch below logs the error and nothing is dumped.
			if (!Helpers.isEmpty(temporaryFilename)) {
				File file = new File(Environment.getExternalStorageDirectory(), "PathlightDebug");
				file.mkdirs();
				printStream = new PrintStream(new File(file, temporaryFilename));
			}
			cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
			// On a null cursor the method returns early: the finally block still closes the file,
			// but the closing divider line is not logged.
			if (null == cursor) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			// Header example: columns _id and name give "_id","name", with no comma after the last
			// column.
			for (int index = 0, count = cursor.getColumnCount(); index < count; ++index) {
				sb.append("\"").append(cursor.getColumnName(index)).append("\"").append(index + 1 < count ? "," : "");
			}
			// Carriage returns and newlines become '?' so each row stays on one log line and one
			// file line.
			String textRow = sb.toString().replace('\r', '?').replace('\n', '?');
			sb.setLength(0);
			Debug.log(2, textRow);
			if (null != printStream) {
				printStream.println(textRow);
			}
			if (cursor.moveToFirst()) {
				do {
					for (int index = 0, count = cursor.getColumnCount(); index < count; ++index) {
						String string;
						try {
							// A column that cannot be read as a string is written as a
							// ###-message-### marker instead of ending the whole row.
							string = cursor.getString(index);
						} catch (Throwable ex) {
							string = "###-" + ex.getLocalizedMessage() + "-###";
						}
						// Embedded double quotes are escaped as \" and a null value is written as
						// the quoted word null.
						sb.append("\"").append(null == string? "null" : string.replace("\"", "\\\"")).append("\"").append(index + 1 < count ? "," : "");
					}
					textRow = sb.toString().replace('\r', '?').replace('\n', '?');
					sb.setLength(0);
					Debug.log(2, textRow);
					if (null != printStream) {
						printStream.println(textRow);
					}
				} while (cursor.moveToNext());
			}
		} catch (Throwable ex) {
			Debug.ex(ex, false);
		} finally {
			if (null != printStream) {
				printStream.close();
			}
			if (null != cursor) {
				cursor.close();
			}
		}

		Debug.log(2, "-------------------------------------------------------------------------------");
	}

	/**
	 * Lazily created and shared by all calls for the life of the process.
	 */
	private static ObjectEventLogger _objectEventLogger;

	/**
	 * One instance is added as a listener to many sinks, so every event from any of them passes
	 * through eventsOccurred.
	 */
	private static class ObjectEventLogger implements GEventListener
	{
		@Override
		public void eventsOccurred(GBriroto briroto, int eventsTypes, int eventCode, Object object)
		{
			Debug.log(1, "EventsOccurred: " + EventsFormatter.format(briroto, eventsTypes, eventCode, object));

			// Users and groups are tested before the general sink case so their children are
			// registered too, not only the object itself.
			if (object instanceof GUser) {
				addUser((GUser) object);
			} else if (object instanceof GGroup) {
				addGroup((GGroup) object);
			} else if (object instanceof GEventSink) {
				addSink((GEventSink) object);
			}
		}

		/**
		 * Covers the root object, its managers, the self user, standalone and known users, history
		 * tickets, and every group with its members.
		 */
		private void addTheWorld(GBriroto briroto)
		{
			// Called before the null check; addSink ignores null, so a null briroto is a no-op.
			addSink(briroto);

			if (null != briroto) {
				addSink(briroto.getBatteryManager());
				addSink(briroto.getConfig());
				addSink(briroto.getGroupManager());
				addSink(briroto.getHandoffManager());
				addSink(briroto.getLocationManager());
				addSink(briroto.getNetworkManager());

				GUserManager userManager = briroto.getUserManager();
				if (null != userManager) {
					addSink(userManager.getSelf());
					for (GUser user : Helpers.emptyIfNull(userManager.getStandaloneUsers())) {
						addUser(user);
					}
					for (GUser user : Helpers.emptyIfNull(userManager.getUsers())) {
						addUser(user);
					}
				}

				GHistoryManager historyManager = briroto.getHistoryManager();
				if (null != historyManager) {
					for (GTicket ticket : Helpers.emptyIfNull(historyManager.getTickets())) {
						addSink(ticket);
					}
				}

				// The group manager was already registered above; fetching it again is only to
				// walk its groups, and addSink makes the repeat harmless.
				GGroupManager groupManager = briroto.getGroupManager();
				if (null != groupManager) {
					for (GGroup group : Helpers.emptyIfNull(groupManager.getGroups())) {
						addGroup(group);
					}
				}
			}
		}

		private void addGroup(GGroup group)
		{
			if (null != group) {
				addSink(group);
				addSink(group.getAvatar());
				// Null members are skipped; each member contributes its user (with that user's own
				// children) and its ticket.
				for (GGroupMember member : Helpers.emptyIfNull(group.getMembers())) {
					if (null != member) {
						addUser(member.getUser());
						addSink(member.getTicket());
					}
				}
			}
		}

		private void addUser(GUser user)
		{
			if (null != user) {
				// Registers the user, the object returned by getActive, the avatar and each
				// ticket; null values fall through addSink's null check.
				addSink(user);
				addSink(user.getActive());
				addSink(user.getAvatar());
				for (GTicket ticket : Helpers.emptyIfNull(user.getTickets())) {
					addSink(ticket);
				}
			}
		}

		private void addSink(GEventSink sink)
		{
			if (null != sink) {
				// Scans the current listeners for this exact instance (identity, not equals) and
				// returns on a match, so a second walk never makes an event log twice.
				for (GEventListener listener : Helpers.emptyIfNull(sink.getListeners())) {
					if (listener == this) {
						return;
					}
				}
				sink.addListener(this);
			}
		}
	}
}
