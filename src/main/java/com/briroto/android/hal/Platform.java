package com.briroto.android.hal;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

import java.security.MessageDigest;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device, the OS and the app, and the platform's flavour of a few string, hash
 * and random helpers. Methods without a Context read the shared context; before one is known they
 * return the fallback their comment names.
 */
public class Platform
{
    /**
     * Push through Firebase Cloud Messaging.
     */
    private static final String PUSH_TYPE_GOOGLE = "google";

    /**
     * Push through Amazon Device Messaging (Kindle devices).
     */
    private static final String PUSH_TYPE_ADM = "kindleadm";

    // Location permission codes (3 is the "always" value simulated providers report; the others
    // are chosen to fit it).
    private static final int LOCATION_PERMISSION_DENIED = 1;
    private static final int LOCATION_PERMISSION_WHILE_IN_USE = 2;
    private static final int LOCATION_PERMISSION_ALWAYS = 3;

    // Contacts sort orders, as NameComparator reads them (0 chosen for family name first).
    private static final int CONTACTS_SORT_FAMILY_NAME = 0;
    private static final int CONTACTS_SORT_GIVEN_NAME = 1;

    private static final String ADM_CLASS = "com.amazon.device.messaging.ADM";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final Random _random = new Random();
    private static Collator _collator;

    private Platform()
    {
    }

    // OS and device

    public static String getOsName()
    {
        return "android";
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * The maker and model, e.g. "Google Pixel 8"; the model alone when it already names the maker.
     */
    public static String getDeviceName()
    {
        String manufacturer = Helpers.safeStr(Build.MANUFACTURER);
        String model = Helpers.safeStr(Build.MODEL);
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)))
        {
            return model;
        }
        if (manufacturer.length() > 0)
        {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + model;
    }

    /**
     * The two letter language code of the current locale, e.g. "en".
     */
    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The two letter country code of the current locale, e.g. "US".
     */
    public static String getRegion()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * Offset of the current time zone from GMT now, in seconds (east is positive).
     */
    public static long secondsFromGMT()
    {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Formats a time (ms since the epoch) in UTC as "20240131T235959Z": no spaces or underscores,
     * so it can stand in file names and underscore-separated names.
     */
    public static String timeToString(long time)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public static long getThreadId()
    {
        return Thread.currentThread().getId();
    }

    public static String getThreadName()
    {
        return Thread.currentThread().getName();
    }

    /**
     * The device and app properties as an object primitive, for diagnostics.
     */
    public static GPrimitive getPropertyMap()
    {
        GPrimitive props = CoreFactory.createPrimitive(2);
        props.put("os", getOsName());
        props.put("os_version", Helpers.safeStr(getOsVersion()));
        props.put("sdk_int", (long)Build.VERSION.SDK_INT);
        props.put("brand", Helpers.safeStr(Build.BRAND));
        props.put("manufacturer", Helpers.safeStr(Build.MANUFACTURER));
        props.put("model", Helpers.safeStr(Build.MODEL));
        props.put("device", Helpers.safeStr(Build.DEVICE));
        props.put("language", getLanguage());
        props.put("region", getRegion());
        props.put("tz_offset", secondsFromGMT());
        props.put("push_type", getPushType());
        Context context = HalContextHolder.getSharedContext();
        if (null != context)
        {
            props.put("app_id", Helpers.safeStr(getAppId(context)));
            props.put("app_version", getAppVersion(context));
        }
        return props;
    }

    // App

    /**
     * The app's package name.
     */
    public static String getAppId(Context context)
    {
        return context.getPackageName();
    }

    /**
     * The app's label as the launcher shows it; the package name when it has none.
     */
    public static String getAppName(Context context)
    {
        try
        {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = info.loadLabel(context.getPackageManager());
            if ((null != label) && (label.length() > 0))
            {
                return label.toString();
            }
        }
        catch (Throwable t)
        {
        }
        return context.getPackageName();
    }

    /**
     * The app's version name, e.g. "3.2.1"; "" when unknown.
     */
    public static String getAppVersion(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Helpers.safeStr(info.versionName);
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    // Push

    /**
     * The push service this device uses: ADM where the Amazon library is present, FCM otherwise.
     */
    public static String getPushType()
    {
        try
        {
            Class.forName(ADM_CLASS);
            return PUSH_TYPE_ADM;
        }
        catch (Throwable t)
        {
            return PUSH_TYPE_GOOGLE;
        }
    }

    /**
     * 1 when the app may show notifications (or it cannot be told), 0 when the user blocked them.
     */
    public static int getPushAvailability()
    {
        Context context = HalContextHolder.getSharedContext();
        if ((null == context) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N))
        {
            return 1;
        }
        try
        {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            return ((null == manager) || manager.areNotificationsEnabled()) ? 1 : 0;
        }
        catch (Throwable t)
        {
            return 1;
        }
    }

    // Permissions and settings

    /**
     * One of the LOCATION_PERMISSION_* codes. Before Android 10 any location permission counts as
     * always, since background access needed no separate grant.
     */
    public static int getLocationPermission(Context context)
    {
        boolean fine = HalContextHolder.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = HalContextHolder.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse)
        {
            return LOCATION_PERMISSION_DENIED;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            return LOCATION_PERMISSION_ALWAYS;
        }
        return HalContextHolder.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            ? LOCATION_PERMISSION_ALWAYS : LOCATION_PERMISSION_WHILE_IN_USE;
    }

    /**
     * Whether the system may scan for Bluetooth devices while Bluetooth is off (improves
     * location); false when unknown.
     */
    public static boolean isBluetoothScanningEnabled()
    {
        Context context = HalContextHolder.getSharedContext();
        if (null == context)
        {
            return false;
        }
        try
        {
            return 1 == Settings.Global.getInt(context.getContentResolver(), "ble_scan_always_enabled", 0);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Whether the system may scan for Wi-Fi networks while Wi-Fi is off (improves location);
     * false when unknown.
     */
    public static boolean isWifiScanningEnabled()
    {
        Context context = HalContextHolder.getSharedContext();
        if (null == context)
        {
            return false;
        }
        try
        {
            WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return (null != manager) && manager.isScanAlwaysAvailable();
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * 1 when mobile data is switched on (or it cannot be told), 0 when the user switched it off.
     */
    public static int getMobileDataAvailability()
    {
        Context context = HalContextHolder.getSharedContext();
        if (null == context)
        {
            return 1;
        }
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != manager)
                {
                    return manager.isDataEnabled() ? 1 : 0;
                }
            }
        }
        catch (Throwable t)
        {
            // Falls through to the global setting when the permission is missing.
        }
        try
        {
            ContentResolver resolver = context.getContentResolver();
            return (0 != Settings.Global.getInt(resolver, "mobile_data", 1)) ? 1 : 0;
        }
        catch (Throwable t)
        {
            return 1;
        }
    }

    /**
     * The Data Saver state for this app, as ConnectivityManager reports it: 1 off, 2 on but the
     * app is allowed, 3 on and background data restricted. 1 before Android 7 or when unknown.
     */
    public static int getRestrictBackgroundStatus()
    {
        Context context = HalContextHolder.getSharedContext();
        if ((null == context) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N))
        {
            return 1;
        }
        try
        {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (null != manager) ? manager.getRestrictBackgroundStatus() : 1;
        }
        catch (Throwable t)
        {
            return 1;
        }
    }

    /**
     * The order the user picked for contact names: CONTACTS_SORT_GIVEN_NAME (the default) or
     * CONTACTS_SORT_FAMILY_NAME.
     */
    public static int getContactsSortOrder()
    {
        Context context = HalContextHolder.getSharedContext();
        if (null != context)
        {
            try
            {
                // The contacts app keeps its choice here: 1 given name first, 2 family name first.
                int order = Settings.System.getInt(context.getContentResolver(), "android.contacts.SORT_ORDER", 1);
                if (2 == order)
                {
                    return CONTACTS_SORT_FAMILY_NAME;
                }
            }
            catch (Throwable t)
            {
            }
        }
        return CONTACTS_SORT_GIVEN_NAME;
    }

    // Strings

    /**
     * Lowercases without regard to the current locale, so keys built from it compare the same
     * everywhere.
     */
    public static String lowercaseString(String str)
    {
        return (null == str) ? null : str.toLowerCase(Locale.ROOT);
    }

    /**
     * Compares two strings as the current locale sorts them.
     */
    public static int compareStrings(String str1, String str2)
    {
        synchronized (Platform.class)
        {
            if (null == _collator)
            {
                _collator = Collator.getInstance();
            }
            return _collator.compare(str1, str2);
        }
    }

    // Hashes and random values

    /**
     * SHA-1 of the UTF-8 bytes of str, as 40 lowercase hex digits; null for null.
     */
    public static String sha1(String str)
    {
        if (null == str)
        {
            return null;
        }
        byte[] bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return sha1(bytes, bytes.length);
    }

    /**
     * SHA-1 of the first length bytes of data, as 40 lowercase hex digits; null for null.
     */
    public static String sha1(byte[] data, int length)
    {
        if (null == data)
        {
            return null;
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, 0, Math.max(0, Math.min(length, data.length)));
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash)
            {
                sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A new random identifier (a UUID string).
     */
    public static String generateDeviceId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Four random lowercase hex digits, e.g. "0f3a".
     */
    public static String getRandom4Hex()
    {
        int value;
        synchronized (_random)
        {
            value = _random.nextInt(0x10000);
        }
        char[] chars = new char[4];
        for (int i = 3; i >= 0; --i)
        {
            chars[i] = HEX_DIGITS[value & 0x0F];
            value >>= 4;
        }
        return new String(chars);
    }

    /**
     * A random value in [0, 1).
     */
    public static double random()
    {
        synchronized (_random)
        {
            return _random.nextDouble();
        }
    }
}
