package com.briroto.android.glympseexpress;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Caches the apps that can share text or send to an address, plus items resolved on demand by
 * signature.
 */
public class ShareViaManager
{
	//	RankComparator class
	static public class RankComparator implements Comparator<ShareViaItem>
	{
		@Override
		public int compare(ShareViaItem item0, ShareViaItem item1)
		{
			//	Check rank first
			int rank0 = item0.getRank();
			int rank1 = item1.getRank();

			//	If rank values are the same we get into a sub-ranking system
			if (rank0 == rank1)
			{
				//	When ranking entries the one we're messaging gets a higher preference
				rank0 = item0._messageTo ? 1 : 0;
				rank1 = item1._messageTo ? 1 : 0;
			}

			return (rank0 > rank1) ? -1 : (rank0 < rank1) ? 1 :
				Helpers.safeStr(item0._sortName).compareToIgnoreCase(Helpers.safeStr(item1._sortName));
		}
	}

	//	Helper class NameComparator
	static public class NameComparator implements Comparator<ShareViaItem>
	{
		@Override
		public int compare(ShareViaItem item0, ShareViaItem item1)
		{
			//	Compare the name values
			return Helpers.safeStr(item0._sortName).compareToIgnoreCase(Helpers.safeStr(item1._sortName));
		}
	}

	//	Helper class ShareViaItem
	static public class ShareViaItem
	{
		//	Members
		private int _rank = Integer.MIN_VALUE;
		public boolean _messageTo;
		public String _signature;
		public String _action;
		public String _type;
		public String _scheme;
		public String _package;
		public String _class;
		public String _name;
		public String _sortName;
		public Drawable _drawable;
		public int _addressType;
		public String _address;

		//	Constructors
		public ShareViaItem(String action, String type, String scheme, String packageName, String classValue, String name, Drawable drawable, boolean messageTo)
		{
			//	Set basic fields
			_action = action;
			_type = type;
			_scheme = scheme;
			_package = packageName;
			_class = classValue;

			//	Set read-only fields
			_name = ShareViaManager.getAppName(name, packageName);
			_sortName = Util.getSortName(_name);
			_drawable = drawable;
			_messageTo = messageTo;

			//	Build the signature as this will be used for comparisons
			_signature = new StringBuilder()
				.append(_action).append(';')
				.append(Helpers.safeStr(_type)).append(';')
				.append(Helpers.safeStr(_scheme)).append(';')
				.append(((!Helpers.isEmpty(_package) && !Helpers.isEmpty(_class)) ? new ComponentName(_package, _class).flattenToShortString() : "")).toString();

			//	Log the signature
			Debug.log(2, _signature);
		}

		/**
		 * Parses the form built above. With fewer than four fields, only the signature is set. If
		 * the fourth field does not unflatten to a component, getPackageName throws.
		 */
		public ShareViaItem(String signature)
		{
			//	Parse the signature into the fields
			_signature = signature;
			Vector<String> fields = Helpers.strSplit(_signature, ';');
			int count = fields.size();
			if (count >= 4)
			{
				//	Pull out values
				_action = fields.elementAt(0);
				_type = fields.elementAt(1);
				_scheme = fields.elementAt(2);
				ComponentName component = ComponentName.unflattenFromString(fields.elementAt(3));
				_package = component.getPackageName();
				_class = component.getClassName();
			}
		}

		//	Public methods
		public Intent getIntent(String message)
		{
			String dataUrl = null;
			// mailto and smsto/sms get the address and an encoded body in the URI. Other schemes
			// carry only the address.
			if (!Helpers.isEmpty(_scheme))
			{
				//	See what scheme value we're using
				if (_scheme.equalsIgnoreCase("mailto"))
				{
					//	Add mailto-specific email entries
					StringBuilder builder = new StringBuilder();
					builder.append("mailto:")
						.append(Helpers.urlEncode(Helpers.safeStr(_address))).append("?body=").append(Helpers.urlEncode(message)).append("&subject=")
						.append(Helpers.urlEncode(App.instance().getString(R.string.briroto_invite_subject)));
					dataUrl = builder.toString();
				}
				else if (_scheme.equalsIgnoreCase("smsto"))
				{
					// In the smsto and sms URIs the address itself is not URL-encoded, unlike the
					// mailto address.
					dataUrl = "smsto:" + Helpers.safeStr(_address) + "?body=" + Helpers.urlEncode(message);
				}
				else if (_scheme.equalsIgnoreCase("sms"))
				{
					dataUrl = "sms:" + Helpers.safeStr(_address) + "?body=" + Helpers.urlEncode(message);
				}
				else
				{
					dataUrl = Uri.fromParts(_scheme, Helpers.safeStr(_address), null).toString();
				}
			}

			//	Create the intent
			Intent intent = new Intent(_action);
			// Sets data and type together because setData and setType each clear the other.
			if (!Helpers.isEmpty(_type) && !Helpers.isEmpty(dataUrl))
				intent.setDataAndType(Uri.parse(dataUrl), _type);
			else if (!Helpers.isEmpty(_type))
				intent.setType(_type);
			else if (!Helpers.isEmpty(dataUrl))
				intent.setData(Uri.parse(dataUrl));


			//	Add in email additional elements
			intent.putExtra(Intent.EXTRA_SUBJECT, App.instance().getString(R.string.briroto_invite_subject));
			intent.putExtra(Intent.EXTRA_TEXT, message);

			//	Add in sms additional elements
			intent.putExtra("sms_body", message);

			//	Add address
			if (!Helpers.isEmpty(_address))
			{
				//	Pack for different address types
				intent.putExtra((3 == _addressType) ? Intent.EXTRA_PHONE_NUMBER : Intent.EXTRA_EMAIL, _address);
				intent.putExtra("address", _address);
			}

			//	Target a specific component if we know it
			if (!Helpers.isEmpty(_package) && !Helpers.isEmpty(_class))
				intent.setComponent(new ComponentName(_package, _class));
			return intent;
		}

		public int getRank()
		{
			if (Integer.MIN_VALUE == _rank)
			{
				// Packages missing from the ranking map get rank 0. That places them below every
				// white-listed app and above every grey-listed one.
				Integer tempRank = ShareViaManager.getPackageRankingMap().get(_package);
				_rank = (null != tempRank) ? tempRank.intValue() : 0;
			}
			return _rank;
		}
	}

	//	Constants
	static private final String[] WHITE_LIST =
	{
		"com.whatsapp",
		"com.google.android.talk",
		"com.sec.chaton",
		"com.google.android.gm",
		"com.bbm",
		"ch.threema.app",
		"com.android.mms",
		"jp.naver.line.android",
		"com.viber.voip",
		"org.telegram.messenger",
		"com.kakao.talk",
		"com.android.email",
		"com.google.android.apps.plus",
		"com.skype.raider",
		"com.google.android.apps.googlevoice",
		"kik.android",
		"com.tencent.mm",
		"com.groupme.android",
		"com.Slack",
		"com.verizon.messaging.vzmsgs",
		"com.handcent.nextsms",
		"com.motorola.messaging",
		"com.fsck.k9",
		"com.tenthbit.juliet",
		"com.pushbullet.android",
		"org.thoughtcrime.securesms",
		"com.yahoo.mobile.client.android.mail",
		"com.rim.messaging",
		"com.twitter.android",
		"com.jb.gosms",
		"kr.co.vcnc.android.couple",
		"io.avocado.android",
		"com.sgiggle.production",
		"com.htc.sense.mms",
		"com.xabber.android",
		"com.bsb.hike",
		"com.vkontakte.android",
		"com.outlook.Z7",
		"com.zing.zalo",
		"com.mysms.android.sms",
		"de.gmx.mobile.android.mail",
	};

	static private final String[] GREY_LIST =
	{
		"com.android.bluetooth",
		"com.google.android.apps.docs",	/* Google Drive */
		"com.sec.android.app.FileShareClient",
		"com.dropbox.android",
		"com.google.android.keep",
		"com.android.nfc",
		"com.amazon.notes",
	};

	/**
	 * A package on both this list and WHITE_LIST is still excluded from scanning. Its rank applies
	 * only to items resolved by signature.
	 */
	static private final String[] BLACK_LIST =
	{
		"org.telegram.messenger",
	};

	//	Members
	static private HashMap<String, Integer> packageRankingMap;
	private ArrayList<ShareViaItem> _listShares;
	private ArrayList<ShareViaItem> _listSharesPrivate;

	//	Private methods
	private void findMatchingIntents(PackageManager pm, String action, String type, String scheme, boolean contact,
		boolean messageTo)
	{
		try
		{
			//	Create the intent (allow mimeType and scheme to be null)
			Intent intent = new Intent(action);
			if (!Helpers.isEmpty(type) && !Helpers.isEmpty(scheme))
				intent.setDataAndType(Uri.fromParts(scheme, "", null), type);
			else if (!Helpers.isEmpty(type))
				intent.setType(type);
			else if (!Helpers.isEmpty(scheme))
				intent.setData(Uri.fromParts(scheme, "", null));

			//	Get the list of matching apps (avoid null lists so the for loop does not blow up)
			List<ResolveInfo> matches = Helpers.emptyIfNull(pm.queryIntentActivities(intent, 0));
			for (ResolveInfo info : matches)
			{
				try
				{
					//	See if we know about this item
					if ((info.activityInfo != null) && (!Helpers.isEmpty(info.activityInfo.packageName)) &&
						(!Helpers.isEmpty(info.activityInfo.name)) && (!isBlacklisted(info.activityInfo)))
					{
						//	See if this is a contact
						boolean exists = false;
						// For SENDTO scans an app already listed is not added again. Its existing
						// item only gets its message-to flag updated.
						if (contact)
						{
							String packageName = info.activityInfo.packageName.toLowerCase();
							for (ShareViaItem shareViaItem : _listShares)
							{
								//	Do a quick check first
								if (shareViaItem._package.equalsIgnoreCase(packageName))
								{
									//	If we're checking for a possible message value we need to set that checker value here
									shareViaItem._messageTo = messageTo;
									exists = true;
									break;
								}
							}
						}

						//	Add the item if we haven't seen it yet
						if (!exists)
						{
							//	Add it to the list
							_listShares.add(new ShareViaItem(action, type, scheme,
								info.activityInfo.packageName,
								info.activityInfo.name,
								info.loadLabel(pm).toString(),
								info.loadIcon(pm),
								messageTo));
						}
					}
				}
				catch (Throwable ex)
				{
					//	Log and continue with the next match
					Debug.ex(ex, false);
				}
			}
		}
		catch (Throwable ex)
		{
			//	Log the failure
			Debug.ex(ex, false);
		}
	}

	static public String getAppName(String name, String packageName)
	{
		if (name != null)
		{
			//	Replace the generic label of this app with its name
			if ("com.tencent.mm".equals(packageName))
			{
				if ("send to chat".equalsIgnoreCase(name))
				{
					name = "WeChat";
				}
			}

			// Strip leading non-breaking spaces
			while (name.length() > 0 && name.charAt(0) == '\u00A0')
			{
				name = Helpers.substr(name, 1);
			}
		}
		return name;
	}

	static public HashMap<String, Integer> getPackageRankingMap()
	{
		if (packageRankingMap == null)
		{
			//	Create fixed mapping of package names to rank values
			packageRankingMap = new HashMap<String, Integer>();
			// White-list ranks run down from the list length to 1 in list order. With 41 entries,
			// the first gets 41 and the last gets 1. Grey-list ranks run -1, -2, … so they always
			// sort below unlisted apps.
			int rank = WHITE_LIST.length;
			for (String app : WHITE_LIST)
				packageRankingMap.put(app, rank--);
			rank = -1;
			for (String app : GREY_LIST)
				packageRankingMap.put(app, rank--);
		}
		return packageRankingMap;
	}

	private boolean isBlacklisted(ActivityInfo info)
	{
		String packageName = Helpers.safeStr(info.packageName).toLowerCase();
		String className = Helpers.safeStr(info.name).toLowerCase();
		boolean isBlackListed = false;

		for (String other : BLACK_LIST)
		{
			if (other.equals(packageName))
			{
				isBlackListed = true;
				break;
			}
		}

		//	Always black list out items
		isBlackListed |= packageName.startsWith("com.briroto.android.briroto");
		isBlackListed |= className.contains("sendtexttoclipboard");
		isBlackListed |= packageName.startsWith("com.android.fallback");

		return isBlackListed;
	}

	/**
	 * Built once. Only clear() forces a rescan. An exception part-way leaves a partial, unsorted
	 * list in place.
	 */
	private void load()
	{
		//	See if we've got it already
		if (_listShares != null)
			return;

		//	Create the new list
		_listShares = new ArrayList<ShareViaItem>();

		//	Scan for all matching items
		try
		{
			String category = "text/plain";
			PackageManager pm = App.instance().getPackageManager();
			// The plain-text SEND scan runs first, so for a matching package the later contact
			// scans only set the message-to flag.
			findMatchingIntents(pm, Intent.ACTION_SEND, category, null, false, false);
			findMatchingIntents(pm, Intent.ACTION_SENDTO, null, "mailto", true, true);
			findMatchingIntents(pm, Intent.ACTION_SENDTO, null, "smsto", true, true);
			findMatchingIntents(pm, Intent.ACTION_SENDTO, null, "sms", true, true);

			//	Sort the list by name
			Collections.sort(_listShares, new NameComparator());
		}
		catch (Throwable ex)
		{
			//	Log the failure
			Debug.ex(ex, false);
		}
	}

	//	Public methods
	public void clear()
	{
		//	See if we've got a list
		if (_listShares != null)
		{
			//	Clear the list and null
			_listShares.clear();
			// The private list is not reset here, so items resolved by signature survive a clear.
			_listShares = null;
		}
	}

	public ShareViaItem findByDisplayName(String displayName)
	{
		if (!Helpers.isEmpty(displayName))
		{
			//	Load the list
			load();

			//	Try to find this
			for (ShareViaItem shareItem : _listShares)
			{
				if (displayName.equalsIgnoreCase(shareItem._name))
					return shareItem;
			}

			//	See if we've got anything in our private section
			if (_listSharesPrivate != null)
			{
				//	See if we find this item
				for (ShareViaItem shareItem : _listSharesPrivate)
				{
					if (displayName.equalsIgnoreCase(shareItem._name))
						return shareItem;
				}
			}
		}
		return null;
	}

	public ShareViaItem findBySignature(String signature)
	{
		if (!Helpers.isEmpty(signature))
		{
			//	Load the list
			load();

			//	Try to find this
			for (ShareViaItem shareItem : _listShares)
			{
				if (signature.equalsIgnoreCase(shareItem._signature))
					return shareItem;
			}

			//	See if we've got anything in our private section
			if (_listSharesPrivate != null)
			{
				//	See if we find this item
				for (ShareViaItem shareItem : _listSharesPrivate)
				{
					if (signature.equalsIgnoreCase(shareItem._signature))
						return shareItem;
				}
			}

			//	Not in the list - try to resolve the item directly in case it was blacklisted
			try
			{
				PackageManager pm = App.instance().getPackageManager();
				ShareViaItem item = new ShareViaItem(signature);
				// Unlike the scan, this result may be null, so it is checked explicitly.
				List<ResolveInfo> matches = pm.queryIntentActivities(item.getIntent(""), 0);
				if ((null != matches) && (matches.size() > 0))
				{
					//	Use the first entry
					ResolveInfo info = matches.get(0);
					item._name = info.loadLabel(pm).toString();
					item._drawable = info.loadIcon(pm);

					//	Add it to the private list
					if (null == _listSharesPrivate)
						_listSharesPrivate = new ArrayList<ShareViaItem>();
					_listSharesPrivate.add(item);

					return item;
				}
			}
			catch (Throwable ex)
			{
				//	Log the failure
				Debug.ex(ex, false);
			}
		}
		return null;
	}

	/**
	 * Returns the cached list itself, not a copy, so callers share it.
	 */
	public List<ShareViaItem> getAlphabeticalList()
	{
		//	Load if necessary
		load();

		//	Return entire list
		return _listShares;
	}

	public int getCount()
	{
		//	Load if necessary
		load();

		//	Return the count
		return _listShares.size();
	}

	public List<ShareViaItem> getRankedList()
	{
		//	Load if necessary
		load();

		//	Create a clone of the list
		ArrayList<ShareViaItem> list = new ArrayList<ShareViaItem>(_listShares);

		//	Sort the list according to our rank rules
		Collections.sort(list, new RankComparator());

		//	Return the sorted list
		return list;
	}

	public ShareViaItem getSendToItem(int addressType, String address)
	{
		//	Create the intent (type 3 is a phone number, anything else is treated as email)
		ShareViaItem item = new ShareViaItem(Intent.ACTION_SENDTO, null, (3 == addressType) ? "sms" : "mailto",
			null, null, null, null, true);
		item._addressType = addressType;
		item._address = (3 == addressType) ? Util.cleanPhoneNumber(address) : address;
		return item;
	}
}
