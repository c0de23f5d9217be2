/*
 * Static helpers for an Android app, all reaching the system through App.instance(). They read the
 * app's version, check which location providers exist, and build intents for camera, gallery,
 * contact pickers, settings, the market and web pages. Camera and gallery results pass through
 * onRequestCamera and onRequestGallery into setAvatar, which hands the drawable to the current
 * user from the user manager. Version and device checks are cached lazily in private static
 * fields, where 0 or null means "not yet known". Most failures are caught and reported as false,
 * null or unchanged defaults rather than thrown.
 */
package com.briroto.android.glympseexpress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.View;

import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.List;

public abstract class Util
{
	/**
	 * Filled in by getBuiltInSupport. "Available" means the provider exists even if the user
	 * turned it off, and "enabled" implies "available". Each pair stays false if querying that
	 * provider threw.
	 */
	public static class BuiltInSupport
	{
		public boolean _gpsAvailable;
		public boolean _gpsEnabled;
		public boolean _networkAvailable;
		public boolean _networkEnabled;
	}
	
	/**
	 * Returns "" for empty input. For example, "+1 (555) 12+3" becomes "+1555123": the first '+'
	 * is kept, while spaces, brackets and the later '+' are dropped.
	 */
	public static String cleanPhoneNumber(String input)
	{
		if (Helpers.isEmpty(input))
		{
			return "";
		}
		
		// keeps only numbers and a + prefix
		int length = input.length();
		StringBuffer output = new StringBuffer(length);
		for (int i = 0; i < length; ++i)
		{
			final char ch = input.charAt(i);
			// A '+' passes only while nothing has been appended yet, so "(+1" still yields "+1",
			// but a '+' after any digit is discarded.
			if (Character.isDigit(ch) || ('+' == ch && output.length() <= 0))
			{
				output.append(ch);
			}
		}
		return output.toString();
	}	
	
	/**
	 * Returns false, after logging, if the clipboard service lookup or setText throws.
	 */
	public static boolean copyToClipboard(String url)
	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager)App.instance().getSystemService(Activity.CLIPBOARD_SERVICE);
			clipboard.setText(url);
			return true;
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
			return false;
		}
	}
	
	/**
	 * Queried lazily. If the query fails, or the real versionCode is 0, the package manager is
	 * asked again on every call.
	 */
	public static int getBuildVersionCode()
	{
		if (_buildVersionCode == 0)
		{
			queryBuildVersion();
		}

		return _buildVersionCode;
	}

	/**
	 * Same lazy rule as the version code, with null meaning "not yet loaded".
	 */
	public static String getBuildVersionName()
	{
		if (_buildVersionName == null)
		{
			queryBuildVersion();
		}

		return _buildVersionName;
	}

	/**
	 * Not cached, so each call reads the provider state afresh. GPS and network are probed in
	 * separate try blocks so that a failure on one does not skip the other.
	 */
	public static BuiltInSupport getBuiltInSupport()
	{
		LocationManager manager = (LocationManager)App.instance().getSystemService(Context.LOCATION_SERVICE);
		BuiltInSupport support = new BuiltInSupport();

		// check for GPS provider (even if disabled)
		try
		{
			support._gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			support._gpsAvailable = (support._gpsEnabled || (manager.getProvider(LocationManager.GPS_PROVIDER) != null));
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		// check for Network provider (even if disabled) 
		try
		{
			support._networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			support._networkAvailable = (support._networkEnabled || (manager.getProvider(LocationManager.NETWORK_PROVIDER) != null));
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		// sanity-check network provider support for some devices
		if (support._networkAvailable && (isGoogleTV() || isKindleFirstGen()))
		{
			support._networkAvailable = support._networkEnabled;
		}

		return support;
	}

	public static Intent getCameraIntent()
	{
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}
	
	public static Intent getEmailPickerIntent()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
			.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);			
	}	
	
	public static Intent getGalleryIntent()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");	
		return intent;
	}
	
	/**
	 * Changes the plain gallery intent only when more than one activity can handle it and one of
	 * them is com.htc.album. The intent is then pinned to another package: the first com.android.
	 * or com.google.android. package, or else the first other package seen. For [com.htc.album,
	 * com.foo.gallery, com.android.gallery3d], com.foo.gallery is picked first and then replaced
	 * by com.android.gallery3d.
	 */
	public static Intent getGalleryIntentWithFixForHTC()
	{
		Intent intent = getGalleryIntent();	
		try
		{
			List<ResolveInfo> selectors = App.instance().getPackageManager().queryIntentActivities(intent, 0);
			if (selectors != null && selectors.size() > 1)
			{
				boolean isHtcAlbumFound = false;
				boolean isAndroidFound = false;
				String androidPackageName = null;
				for (ResolveInfo resolveInfo : Helpers.emptyIfNull(selectors))
				{					
					if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null)
					{
						if (resolveInfo.activityInfo.packageName.compareToIgnoreCase("com.htc.album") == 0)
						{
							isHtcAlbumFound = true;
						}					
						else
						{
							boolean isAndroid = (resolveInfo.activityInfo.packageName.startsWith("com.android.") || 
									resolveInfo.activityInfo.packageName.startsWith("com.google.android."));
							if (isAndroid && !isAndroidFound)
							{
								isAndroidFound = true;
								androidPackageName = resolveInfo.activityInfo.packageName;
							}
							else if (androidPackageName == null)
							{
								androidPackageName = resolveInfo.activityInfo.packageName;
							}
						}
					}						
				}
				
				if (isHtcAlbumFound && !Helpers.isEmpty(androidPackageName))
				{
					intent.setPackage(androidPackageName);
				}
			}
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}
			
		return intent;
	}	
	
	/**
	 * Returns null when that package has no launch intent or the lookup throws.
	 */
	public static Intent getBrirotoLaunchIntent()
	{
		try
		{
			return App.instance().getPackageManager().getLaunchIntentForPackage("com.briroto.android.briroto");
		}
		catch (Throwable ex)
		{
			return null;
		}
	}
	
	public static Intent getLocationSettingsIntent()
	{
		return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}
	
	public static Intent getMarketIntent()
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.briroto.android.briroto"));
	}
	
	/**
	 * Returns null, after logging, if the lookup fails.
	 */
	public static PackageInfo getPackageInfo()
	{
		PackageInfo packageInfo = null;
		try
		{			
			packageInfo = App.instance().getPackageManager().getPackageInfo(App.instance().getPackageName(), 0);
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}
		return packageInfo;
	}
	
	public static Intent getPhonePickerIntent()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
			.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
	}	
	
	public static Intent getPrivacyIntent()
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy"));
	}
	
	public static Intent getTermsIntent()
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/terms"));
	}
	
	/**
	 * Strips every leading character that is not a letter or digit: "--Bob" gives "Bob", "!!!"
	 * gives "", and null is returned as null.
	 */
	public static String getSortName(String name)
	{
		// strip leading punctuations from name
		if (name != null)
		{
			while (name.length() > 0 && !Character.isLetterOrDigit(name.charAt(0)))
			{
				name = name.substring(1);
			}
		}
		return name;
	}
	
	/**
	 * MATCH_DEFAULT_ONLY limits the check to activities accepting CATEGORY_DEFAULT, the same set
	 * startActivity resolves against. Null intents and query failures give false.
	 */
	public static boolean isActivityIntentAvailable(Intent intent)
	{
		if (intent != null) 
		{
			try
			{
				List<?> selectors = App.instance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				return (selectors.size() > 0);
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Uses a tri-state cache: 1 means yes, -1 means no, 0 means unknown. If hasSystemFeature
	 * throws, the value stays 0, so this returns false and tries again on the next call.
	 */
	public static boolean isGoogleTV()
	{
		// update/query status
		if (_googleTV == 0)
		{
			try
			{
				_googleTV = (App.instance().getPackageManager().hasSystemFeature("com.google.android.tv")) ? 1 : -1;
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
		}

		// return cached result
		return (_googleTV > 0);
	}
	
	/**
	 * Uses the same tri-state cache as isGoogleTV, but the first call stores -1 unconditionally,
	 * so the result is false.
	 */
	public static boolean isKindleFirstGen()
	{
		// update/query status
		if (_kindleFirstGen == 0)
		{
			// the model check result is not used; the device is always treated as not a first-gen Kindle
			"Kindle Fire".equals(Build.MODEL);
			_kindleFirstGen = -1;
		}

		// return cached result
		return (_kindleFirstGen > 0);
	}	

	/**
	 * Checks whether this app's own package holds the named permission. Returns false if the check
	 * throws.
	 */
	public static boolean isPermissionGranted(String permission)
	{
		try
		{
			return (PackageManager.PERMISSION_GRANTED == App.instance().getPackageManager().checkPermission(permission, App.instance().getPackageName()));
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
			return false;
		}
	}

	/**
	 * Reads the small bitmap that an image-capture activity returns in the "data" extra. Anything
	 * that is not a bitmap, or any error, is logged and the avatar is left unchanged.
	 */
	public static void onRequestCamera(int resultCode, Intent data)
	{
		// Any result code other than RESULT_CANCELED is accepted, not only RESULT_OK.
		if (Activity.RESULT_CANCELED != resultCode && data != null)
		{
			try
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					Bitmap avatar = (Bitmap)extras.get("data");
					if (avatar != null)
					{
						setAvatar(CoreFactory.createDrawable(new BitmapDrawable(App.instance().getResources(), avatar)));
					}
				}
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
		}
	}
	
	/**
	 * Prefers a readable file path from MediaStore, passed along with its stored orientation so
	 * the drawable factory can rotate the image. Otherwise it decodes the bitmap through the
	 * content resolver, and orientation is not applied.
	 */
	public static void onRequestGallery(int resultCode, Intent data)
	{
		if (Activity.RESULT_CANCELED != resultCode && data != null)
		{
			try
			{
				Uri url = data.getData();
				if (url != null)
				{
					// attempt to extract the orientation info 
					String filePath = null;
					// Stays 0 when the orientation column is missing or the query fails.
					int orientation = 0;
					Cursor crs = null;
					try
					{
						crs = MediaStore.Images.Media.query(App.instance().getContentResolver(), url, null);
						if (crs != null && crs.moveToFirst())
						{
							int col = crs.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
							if (col >= 0)
							{
								String path = crs.getString(col);
								if (!Helpers.isEmpty(path))
								{
									File file = new File(path);
									// An unreadable path is not used, so that case falls through
									// to decoding the image from the Uri.
									if (file.canRead())
									{
										filePath = path;
									}
								}
							}

							col = crs.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
							if (col >= 0)
							{
								orientation = crs.getInt(col);
							}
						}
					}
					catch (Throwable ex)				
					{
						Debug.ex(ex, false);
					}
					finally
					{
						// The cursor is closed on both success and failure, so a query error still
						// reaches the fallback below.
						if (crs != null)
						{
							crs.close();
						}
					}
					
					GDrawable avatar;
					if (!Helpers.isEmpty(filePath))
					{
						// Briroto API may perform scaling and rotation so do not do it here!
						avatar = HalFactory.createDrawable(filePath, orientation);
					}
					else
					{
						// read bitmap from given URL (may be on network)
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(App.instance().getContentResolver(), url);
						// If getBitmap throws, the outer catch logs the error and setAvatar is
						// never called.
						avatar = HalFactory.createDrawable(new BitmapDrawable(App.instance().getResources(), bitmap));
					}
					setAvatar(avatar);
				}
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
		}
	}
	
	/**
	 * Opens a file in the app's private storage as UTF-8, copying it through a 2048-char buffer.
	 * Returns null on any failure, including a missing file, and "" for an empty file. Errors are
	 * silently ignored.
	 */
	public static String readFile(String path)
	{
		String contents = null;
		InputStreamReader input = null;
		try
		{
			input = new InputStreamReader(App.instance().openFileInput(path), "UTF-8");
			StringWriter writer = new StringWriter();
			char[] buffer = new char[2048];
			while (true)
			{
				int len = input.read(buffer);
				if (len < 0)
				{
					break;
				}
				writer.write(buffer, 0, len);
			}
			contents = writer.toString();
		}
		catch (Throwable ex)
		{
		}
		finally
		{
			if (input != null)
			{				
				try {	input.close();	}
				catch (Throwable ex) { }
			}
		}
		return contents;
	}	
	
	/**
	 * Returns false when there is no user manager or no current user; otherwise returns the user's
	 * own setAvatar result.
	 */
	public static boolean setAvatar(GDrawable avatar)
	{
		GUserManager userManager = App.instance().getBrirotoManager().getBriroto().getUserManager();
		if (userManager != null)
		{
			GUser self = userManager.getSelf();
			if (self != null)
			{
				return self.setAvatar(avatar);
			}
		}
		return false;
	}
	
	public static void setNickname(String newNickname)
	{
		GUserManager userManager = App.instance().getBrirotoManager().getBriroto().getUserManager();
		if (userManager != null)
		{
			GUser self = userManager.getSelf();
			if (self != null)
			{
				// Skips the call when the nickname is unchanged, avoiding a redundant update.
				if (!Helpers.safeEquals(newNickname, self.getNickname()))
				{
					self.setNickname(newNickname);
				}
			}
		}
	}
	
	public static void setVisibility(View view, int visibility)
	{
		if (view != null)
		{
			// Only calls setVisibility when the value actually changes.
			if (view.getVisibility() != visibility)
			{
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Falls back to the application context when context is null. Returns false for a null intent
	 * or any launch exception, such as no matching activity.
	 */
	public static boolean startActivity(Context context, Intent intent, boolean newTask)
	{
		if (intent != null)
		{
			if (context == null)
			{
				context = App.instance();
			}
			
			try
			{
				if (newTask)
				{
					// These flags are added to the caller's intent itself, so they stay on it.
					// CLEAR_TASK wipes the target task before the activity starts.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);					
				}
				context.startActivity(intent);
				return true;
			}
			catch (Throwable ex)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The requestCode comes back to this activity's onActivityResult. Returns false for null
	 * arguments or when the launch throws.
	 */
	public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode)
	{
		if (activity != null && intent != null)
		{
			try
			{
				activity.startActivityForResult(intent, requestCode);
				return true;
			}
			catch (Throwable ex)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public static boolean writeFile(String path, String data)
	{
		boolean status = false;
		OutputStreamWriter output = null;
		try
		{
			// MODE_PRIVATE replaces any existing file with the same name.
			output = new OutputStreamWriter(App.instance().openFileOutput(path, Context.MODE_PRIVATE), "UTF-8");
			output.write(data);
			status = true;
		}
		catch (Throwable ex)
		{
		}
		finally
		{
			if (output != null)
			{
				try	{	output.close();	} catch (Throwable ex) { }
			}
		}
		return status;
	}
	
	/**
	 * Removes a file from the app's private storage; returns false if nothing was deleted.
	 */
	public static boolean deleteFile(String path)
	{
		return App.instance().deleteFile(path);
	}

	/**
	 * On failure the cached fields keep their previous values, so the getters go on returning 0 or
	 * null and retry later.
	 */
	private static void queryBuildVersion()
	{
		try
		{
			PackageInfo packageInfo = App.instance().getPackageManager().getPackageInfo(App.instance().getPackageName(), 0);
			_buildVersionCode = packageInfo.versionCode;
			_buildVersionName = packageInfo.versionName;
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}
	}
	
	/**
	 * Version cache filled by queryBuildVersion: null here and 0 below mean "not yet loaded".
	 */
	private static String _buildVersionName;
	private static int _buildVersionCode;
	
	/**
	 * Tri-state device flags: 0 means unknown, 1 means yes, -1 means no.
	 */
	private static int _googleTV;
	private static int _kindleFirstGen;
}
