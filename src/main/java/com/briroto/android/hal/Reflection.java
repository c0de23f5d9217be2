/*
 * Wraps Android classes, methods, fields and constructors that are absent on some platform
 * versions behind static helpers that reach them by reflection. Each nested helper keeps its
 * looked-up members in static fields, filled by a load step on first use behind an initialized
 * flag that is set before the lookups run, so a reflective lookup that fails stays null for the
 * life of the process. Public methods call the load step, invoke the member when found and
 * otherwise return 0, false or null or fall back to an older API. Invocation failures go to
 * Debug.ex and are swallowed. Activity, calendar and NFC helpers build on one another.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reflection wrappers for Android APIs that may be missing on older platform versions.
 *
 * Module classes use the naming convention "_ClassName", load their reflected members
 * the first time they are used and fail gracefully if a member does not exist.
 */
public class Reflection
{

    // ActionBar
    public static class _ActionBar
    {
        /**
         * Resolves android.app.ActionBar by name, then each of its methods in its own try. One
         * missing method leaves only that field null and the other wrappers usable. When the class
         * itself is absent, no method is looked up and every wrapper below becomes a no-op. The
         * flag is set before any lookup, so this body runs once per process even when every lookup
         * fails.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { actionBarClass = Class.forName("android.app.ActionBar"); } catch (Throwable t) { }
                if (null != actionBarClass) {
                    try { isShowingMethod                   = actionBarClass.getMethod("isShowing"); } catch (Throwable t) { }
                    try { setDisplayHomeAsUpEnabledMethod   = actionBarClass.getMethod("setDisplayHomeAsUpEnabled", Boolean.TYPE); } catch (Throwable t) { }
                    try { setDisplayShowTitleEnabledMethod  = actionBarClass.getMethod("setDisplayShowTitleEnabled", Boolean.TYPE); } catch (Throwable t) { }
                    try { setDisplayShowHomeEnabledMethod   = actionBarClass.getMethod("setDisplayShowHomeEnabled", Boolean.TYPE); } catch (Throwable t) { }
                    try { setDisplayShowCustomEnabledMethod = actionBarClass.getMethod("setDisplayShowCustomEnabled", Boolean.TYPE); } catch (Throwable t) { }
                    try { setCustomViewMethod               = actionBarClass.getMethod("setCustomView", View.class); } catch (Throwable t) { }
                    try { setHomeButtonEnabledMethod        = actionBarClass.getMethod("setHomeButtonEnabled", Boolean.TYPE); } catch (Throwable t) { }
                    try { setLogoMethod                     = actionBarClass.getMethod("setLogo", Drawable.class); } catch (Throwable t) { }
                }
            }
        }

        /**
         * Set true at the start of the first load and never reset, so the Method fields below do
         * not change after that first call.
         */
        private static                      boolean     initialized;
        /**
         * Stays null when ActionBar cannot be found; the method fields are only looked up when it
         * is set.
         */
        private static                      Class<?>    actionBarClass;
        private static                      Method      isShowingMethod;
        private static                      Method      setDisplayHomeAsUpEnabledMethod;
        private static                      Method      setDisplayShowHomeEnabledMethod;
        private static                      Method      setDisplayShowCustomEnabledMethod;
        private static                      Method      setDisplayShowTitleEnabledMethod;
        private static                      Method      setCustomViewMethod;
        private static                      Method      setHomeButtonEnabledMethod;
        private static                      Method      setLogoMethod;

        /**
         * Takes the action bar as a plain Object so callers need no ActionBar type; pass the
         * result of _Activity.getActionBar. Returns false when the object is null, the method was
         * not found, or the call throws. An object that is not an ActionBar makes invoke throw
         * IllegalArgumentException, which lands in the same catch.
         */
        public static boolean isShowing(Object object)
        {
            boolean result = false;
            if (null != object) {
                load();
                if (null != isShowingMethod) {
                    try {
                        result = (Boolean)isShowingMethod.invoke(object);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }

        /**
         * Same pattern as the other setters in this class: a null action bar or a missing method
         * makes the call a no-op. The boolean is autoboxed into the reflective argument list and
         * matched to the boolean parameter found in load.
         */
        public static void setDisplayHomeAsUpEnabled(Object object, boolean show)
        {
            if (null != object) {
                load();
                if (null != setDisplayHomeAsUpEnabledMethod) {
                    try {
                        setDisplayHomeAsUpEnabledMethod.invoke(object, show);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        public static void setDisplayShowTitleEnabled(Object object, boolean show)
        {
            if (null != object) {
                load();
                if (null != setDisplayShowTitleEnabledMethod) {
                    try {
                        setDisplayShowTitleEnabledMethod.invoke(object, show);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        public static void setDisplayShowHomeEnabled(Object object, boolean show)
        {
            if (null != object) {
                load();
                if (null != setDisplayShowHomeEnabledMethod) {
                    try {
                        setDisplayShowHomeEnabledMethod.invoke(object, show);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        public static void setDisplayShowCustomEnabled(Object object, boolean show)
        {
            if (null != object) {
                load();
                if (null != setDisplayShowCustomEnabledMethod) {
                    try {
                        setDisplayShowCustomEnabledMethod.invoke(object, show);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        /**
         * Only the action bar object is checked for null; the view is passed through as given, so
         * a null view reaches the platform method unchanged.
         */
        public static void setCustomView(Object object, View view)
        {
            if (null != object) {
                load();
                if (null != setCustomViewMethod) {
                    try {
                        setCustomViewMethod.invoke(object, view);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        public static void setHomeButtonEnabled(Object object, boolean show)
        {
            if (null != object) {
                load();
                if (null != setHomeButtonEnabledMethod) {
                    try {
                        setHomeButtonEnabledMethod.invoke(object, show);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        /**
         * As with setCustomView, the drawable is not checked and goes straight to the platform
         * setLogo.
         */
        public static void setLogo(Object object, Drawable drawable)
        {
            if (null != object) {
                load();
                if (null != setLogoMethod) {
                    try {
                        setLogoMethod.invoke(object, drawable);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

    }


    // Activity
    public static class _Activity
    {
        /**
         * Looks up three Activity methods on Activity.class itself, so they resolve for every
         * subclass. Each lookup has its own try, and a missing one only disables its own wrapper.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { overridePendingTransitionMethod = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE }); } catch (Throwable t) { }
                try { getActionBarMethod = Activity.class.getMethod("getActionBar"); } catch (Throwable t) { }
                try { invalidateOptionsMenuMethod = Activity.class.getMethod("invalidateOptionsMenu"); } catch (Throwable t) { }            
            }
        }

        private static                      boolean     initialized;
        private static                      Method      overridePendingTransitionMethod;
        private static                      Method      getActionBarMethod;
        private static                      Method      invalidateOptionsMenuMethod;

        /**
         * Returns the platform action bar as an Object, or null when the activity is null, the
         * method is missing, or the call throws. A null result flows into the _ActionBar wrappers,
         * which check for it and do nothing.
         */
        public static Object getActionBar(Activity activity)
        {
            Object result = null;
            if (null != activity) {
                load();
                if (null != getActionBarMethod) {
                    try {
                        result = getActionBarMethod.invoke(activity);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }

        public static void invalidateOptionsMenu(Activity activity)
        {
            if (null != activity) {
                load();
                if (null != invalidateOptionsMenuMethod) {
                    try {
                        invalidateOptionsMenuMethod.invoke(activity);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        /**
         * The two resource ids are boxed into Integers for invoke and matched to the (int, int)
         * signature found in load. With a null activity or no method, no transition is overridden
         * and nothing is reported.
         */
        public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim)
        {
            if (null != activity) {
                load();
                if (null != overridePendingTransitionMethod) {
                    try {
                        overridePendingTransitionMethod.invoke(activity, enterAnim, exitAnim);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        // Activity->ActionBar helpers
        public static boolean ActionBarIsShowing(Activity activity) { return _ActionBar.isShowing(getActionBar(activity)); }
        /**
         * Each of these helpers chains getActionBar into the matching _ActionBar call, so one
         * activity argument is enough. With no action bar the chain ends in a no-op, or in false
         * for ActionBarIsShowing.
         */
        public static void ActionBarSetDisplayHomeAsUpEnabled(Activity activity, boolean show) { _ActionBar.setDisplayHomeAsUpEnabled(getActionBar(activity), show); }
        public static void ActionBarSetDisplayShowTitleEnabled(Activity activity, boolean show) { _ActionBar.setDisplayShowTitleEnabled(getActionBar(activity), show); }
        public static void ActionBarSetDisplayShowHomeEnabled(Activity activity, boolean show) { _ActionBar.setDisplayShowHomeEnabled(getActionBar(activity), show); }
        public static void ActionBarSetDisplayShowCustomEnabled(Activity activity, boolean show) { _ActionBar.setDisplayShowCustomEnabled(getActionBar(activity), show); }
        public static void ActionBarSetCustomView(Activity activity, View view) { _ActionBar.setCustomView(getActionBar(activity), view); }
        public static void ActionBarSetHomeButtonEnabled(Activity activity, boolean show) { _ActionBar.setHomeButtonEnabled(getActionBar(activity), show); }
        public static void ActionBarSetLogo(Activity activity, Drawable drawable) { _ActionBar.setLogo(getActionBar(activity), drawable); }
    }


    // ActivityManager
    public static class _ActivityManager
    {
        /**
         * The parameter arrays name the exact signatures looked up: int[] for getProcessMemoryInfo
         * and a RunningAppProcessInfo for getMyMemoryState. Each lookup is independent of the
         * others.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { getProcessMemoryInfoMethod   = ActivityManager.class.getMethod("getProcessMemoryInfo", new Class [] { int[].class }); } catch (Throwable t) { }
                try { getMemoryClassMethod         = ActivityManager.class.getMethod("getMemoryClass"); } catch (Throwable t) { }
                try { getLargeMemoryClassMethod    = ActivityManager.class.getMethod("getLargeMemoryClass"); } catch (Throwable t) { }
                try { getMyMemoryStateMethod       = ActivityManager.class.getMethod("getMyMemoryState", new Class [] { ActivityManager.RunningAppProcessInfo.class }); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      getProcessMemoryInfoMethod;
        private static                      Method      getMemoryClassMethod;
        private static                      Method      getLargeMemoryClassMethod;
        private static                      Method      getMyMemoryStateMethod;

        /**
         * The manager is not checked for null: a null manager makes invoke throw, which is logged,
         * and the result stays null. Returns the platform's MemoryInfo array for the given pids,
         * or null on any failure.
         */
        public static android.os.Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager manager, int[] pids)
        {
            android.os.Debug.MemoryInfo[] result = null;
            load();
            if (null != getProcessMemoryInfoMethod) {
                try {
                    // The int[] is wrapped in an Object[] so invoke receives it as the single
                    // argument that matches the int[] parameter.
                    result = (android.os.Debug.MemoryInfo[])getProcessMemoryInfoMethod.invoke(manager, new Object[]{ pids });
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Returns 0 when the method is missing or the call fails, so callers cannot tell that case
         * apart from a real result of 0.
         */
        public static int getMemoryClass(ActivityManager manager)
        {
            int result = 0;
            load();
            if (null != getMemoryClassMethod) {
                try {
                    result = (Integer)getMemoryClassMethod.invoke(manager);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Independent of getMemoryClass: this lookup may be missing while that one exists, and
         * then this returns 0 while the other returns a value.
         */
        public static int getLargeMemoryClass(ActivityManager manager)
        {
            int result = 0;
            load();
            if (null != getLargeMemoryClassMethod) {
                try {
                    result = (Integer)getLargeMemoryClassMethod.invoke(manager);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Tries the static getMyMemoryState first, which fills a fresh RunningAppProcessInfo
         * passed in. If the method is missing or throws, it scans the running processes for this
         * process id instead; that path calls the manager directly, so it needs a non-null
         * manager. Returns null when neither path finds this process.
         */
        public static ActivityManager.RunningAppProcessInfo getMyMemoryState(ActivityManager manager)
        {
            load();
            if (null != getMyMemoryStateMethod) {
                try {
                    ActivityManager.RunningAppProcessInfo result = new ActivityManager.RunningAppProcessInfo();
                    // A null receiver works because invoke ignores the target for a static method.
                    // The platform fills the passed object in place, and that object is what gets
                    // returned.
                    getMyMemoryStateMethod.invoke(null, result);
                    return result;
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }

            // NB: If the above fails, look up this process among the running app processes instead
            final int pid = android.os.Process.myPid();
            // Compares each entry's pid with this process's pid and returns the first match as the
            // platform's own entry, not a copy made here.
            for (ActivityManager.RunningAppProcessInfo p : Helpers.emptyIfNull(manager.getRunningAppProcesses())) {
                if (p.pid == pid) {
                    return p;
                }
            }

            return null;
        }
    }

    // ActivityManager.MemoryInfo
    public static class _ActivityManager_MemoryInfo
    {
        /**
         * getField only finds public fields, so totalMemField is null wherever this field does not
         * exist.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { totalMemField = ActivityManager.MemoryInfo.class.getField("totalMem"); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Field       totalMemField;

        public static long totalMem(ActivityManager.MemoryInfo memoryInfo)
        {
            long result = 0;
            if (null != memoryInfo) {
                load();
                if (null != totalMemField) {
                    try {
                        // The long field comes back boxed as a Long and is unboxed here. The
                        // result stays 0 for a null info object, a missing field or a failed read.
                        result = (Long)totalMemField.get(memoryInfo);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }
    }

    // Android Debug.MemoryInfo
    public static class _Debug_MemoryInfo
    {
        /**
         * android.os.Debug is spelled out in full throughout because the bare name Debug refers to
         * the imported logging class. The three getters are looked up independently.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { getTotalPrivateDirtyMethod = android.os.Debug.MemoryInfo.class.getMethod("getTotalPrivateDirty"); } catch (Throwable t) { }
                try { getTotalPssMethod          = android.os.Debug.MemoryInfo.class.getMethod("getTotalPss"); } catch (Throwable t) { }
                try { getTotalSharedDirtyMethod  = android.os.Debug.MemoryInfo.class.getMethod("getTotalSharedDirty"); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      getTotalPrivateDirtyMethod;
        private static                      Method      getTotalPssMethod;
        private static                      Method      getTotalSharedDirtyMethod;

        /**
         * Unlike the field readers in this file, this does not check memoryInfo for null. A null
         * argument makes invoke throw, which is logged and gives 0, the same result as a missing
         * method.
         */
        public static int getTotalPrivateDirty(android.os.Debug.MemoryInfo memoryInfo)
        {
            int result = 0;
            load();
            if (null != getTotalPrivateDirtyMethod) {
                try {
                    result = (Integer)getTotalPrivateDirtyMethod.invoke(memoryInfo);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Same rules as getTotalPrivateDirty: 0 on a null argument, a missing method or a failed
         * call.
         */
        public static int getTotalPss(android.os.Debug.MemoryInfo memoryInfo)
        {
            int result = 0;
            load();
            if (null != getTotalPssMethod) {
                try {
                    result = (Integer)getTotalPssMethod.invoke(memoryInfo);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Same rules as the two getters above; each of the three depends only on its own lookup.
         */
        public static int getTotalSharedDirty(android.os.Debug.MemoryInfo memoryInfo)
        {
            int result = 0;
            load();
            if (null != getTotalSharedDirtyMethod) {
                try {
                    result = (Integer)getTotalSharedDirtyMethod.invoke(memoryInfo);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }
    }


    // Android ActivityManager.RunningAppProcessInfo
    public static class _RunningAppProcessInfo
    {
        /**
         * Looks up one public field by name; it stays null where the field does not exist.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { importanceReasonCodeField = ActivityManager.RunningAppProcessInfo.class.getField("importanceReasonCode"); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Field       importanceReasonCodeField;

        /**
         * Returns 0 for a null process info, a missing field or a failed read, so 0 also stands
         * for "unknown".
         */
        public static int importanceReasonCode(ActivityManager.RunningAppProcessInfo appInfo)
        {
            int result = 0;
            if (null != appInfo) {
                load();
                if (null != importanceReasonCodeField) {
                    try {
                        result = (Integer)importanceReasonCodeField.get(appInfo);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }
    }


    // CalendarAlerts
    public static class _CalendarAlerts
    {
        private static void load(ContentResolver contentResolver)
        {
            if (!initialized) {
                initialized = true;
                try { calendarAlertsClass = Class.forName("android.provider.CalendarContract$CalendarAlerts"); } catch (Throwable t) { }
                if (null != calendarAlertsClass) {
                    // Reading with a null instance works because CONTENT_URI is static. Any
                    // failure here leaves contentUri null for the fallback below.
                    try { contentUri = (Uri)calendarAlertsClass.getField("CONTENT_URI").get(null); } catch (Throwable t) { }
                }
            }

            // If we failed to load it through reflection just try the main provider
            if ((null == contentUri) && (null != _CalendarContract.CONTENT_URI(contentResolver))) {
                // _CalendarContract.CONTENT_URI is called twice here. The second call returns the
                // cached value because that class's own load runs its probing only once.
                contentUri = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(contentResolver), "calendar_alerts");
            }
        }

        private static                Class<?>       calendarAlertsClass;

        private static                boolean        initialized;
        private static                Uri            contentUri;

        /**
         * The resolver is needed only when the fallback has to probe providers through
         * _CalendarContract. The result is null when reflection failed and no calendar provider
         * answered.
         */
        public static Uri CONTENT_URI(ContentResolver contentResolver)
        {
            load(contentResolver);
            return contentUri;
        }
    }

    // CalendarContract
    public static class _CalendarContract
    {
        /**
         * Prefers the CONTENT_URI and ACCOUNT_NAME constants from CalendarContract. If either is
         * missing, it probes providers by querying their calendars table. The first one that
         * returns a cursor supplies the URI, if none was found, and the account name column, if
         * that is still empty. The probing runs once, inside the initialized block, so a provider
         * that appears later is not picked up.
         */
        private static void load(ContentResolver contentResolver)
        {
            if (!initialized) {
                initialized = true;
                try { calendarContractClass  = Class.forName("android.provider.CalendarContract"); } catch (Throwable t) { }
                if (null != calendarContractClass) {
                    try { contentUri         = (Uri)calendarContractClass.getField("CONTENT_URI").get(null); } catch (Throwable t) { }
                    try { accountNameKey     = (String)calendarContractClass.getField("ACCOUNT_NAME").get(null); } catch (Throwable t) { }
                }

                // If we failed to load it through reflection just try the main provider
                if ((null == contentUri) || Helpers.isEmpty(accountNameKey)) {
                    // Check Android SDK version
                    boolean supportFroyo = false;
                    // Build.VERSION.SDK holds the platform level as a string. For example, "8"
                    // parses to 8, sets supportFroyo and puts com.android.calendar ahead of
                    // calendar below.
                    if (Helpers.parseInt(Build.VERSION.SDK) >= 8) {
                        supportFroyo = true;
                    }

                    // Try to find any standard calendar mechanisms and 
                    // use it to build the list of account calendars.  We 
                    // try both possible content providers to account for 
                    // various Android phones and versions.
                    Uri[] testProviders = new Uri[2];
                    // When the reflected URI exists, only the column name is missing. The
                    // reflected URI is then the only provider probed, and slot 1 stays null, which
                    // the loop skips.
                    if (null != contentUri) {
                        testProviders[0] = contentUri;
                    } else if (supportFroyo) {
                        testProviders[0] = Uri.parse("content://com.android.calendar");
                        testProviders[1] = Uri.parse("content://calendar");
                    } else {
                        testProviders[0] = Uri.parse("content://calendar");
                        testProviders[1] = Uri.parse("content://com.android.calendar");
                    }
                    // Tries the slots in order and stops at the first provider whose calendars
                    // query gives a non-null cursor. A query that throws is logged and the next
                    // slot is tried. If none answers, contentUri and accountNameKey stay as
                    // reflection left them.
                    for (int ii = 0; ii < testProviders.length; ++ii) {
                        Uri testProvider = testProviders[ii];
                        if (null != testProvider) {
                            try {
                                Cursor c = contentResolver.query(Uri.withAppendedPath(testProvider, "calendars"), null, null, null, null);
                                if (null != c) {
                                    // The first provider that answers becomes the content URI
                                    if (null == contentUri) {
                                        contentUri = testProvider;
                                    }

                                    // Try to lookup account name column.
                                    if (Helpers.isEmpty(accountNameKey)) {
                                        // Scans the column names. account_name ends the scan at
                                        // once, while _sync_account is only kept as a candidate
                                        // that a later account_name replaces. For columns [_id,
                                        // _sync_account, account_name] the key ends as
                                        // account_name; for [_id, _sync_account] it stays
                                        // _sync_account.
                                        for (int jj = 0, ll = c.getColumnCount(); jj < ll; ++jj) {
                                            String key = c.getColumnName(jj);
                                            if (key.equalsIgnoreCase("account_name")) {
                                                accountNameKey = key;
                                                break;
                                            } else if (key.equalsIgnoreCase("_sync_account")) {
                                                accountNameKey = key;
                                            }
                                        }
                                    }

                                    // Returning right after the first answering provider means a
                                    // later provider is never consulted, even when this one had no
                                    // matching column.
                                    c.close();
                                    return;
                                }
                            }
                            catch (Throwable t) { Debug.ex(t, false); }
                        }
                    }
                }
            }
        }

        private static                Class<?>       calendarContractClass;

        private static                boolean        initialized;
        private static                Uri            contentUri;
        private static                String         accountNameKey;

        /**
         * Returns the reflected or probed calendar provider URI, or null when neither step found
         * one. Several other helpers here build their fallback URIs from this value.
         */
        public static Uri CONTENT_URI(ContentResolver contentResolver)
        {
            load(contentResolver);
            return contentUri;
        }

        /**
         * Queries only the account name column of the calendars table and collects distinct,
         * non-empty names. Names are compared case-insensitively and the first spelling seen is
         * kept: rows Work, work, an empty value and Home give [Work, Home]. Returns an empty list,
         * never null, when no URI or column was found or the query returns null.
         */
        public static ArrayList<String> GetAccountNames(ContentResolver contentResolver)
        {
            ArrayList<String> result = new ArrayList<String>();
            load(contentResolver);
            if ((null != contentUri) && !Helpers.isEmpty(accountNameKey)) {
                Cursor c = contentResolver.query(Uri.withAppendedPath(contentUri, "calendars"),
                                                 new String[]{ accountNameKey }, null, null, null);
                if (null != c) {
                    for (boolean go = c.moveToFirst(); go; go = c.moveToNext()) {
                        // The projection has exactly one column, which is why each row is read at
                        // index 0.
                        String account = c.getString(0);
                        if (!Helpers.isEmpty(account)) {
                            boolean found = false;
                            // The duplicate check is a linear scan over the names collected so
                            // far, keeping the list in first-seen order.
                            for (String item : result) {
                                if (item.equalsIgnoreCase(account)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                result.add(account);
                            }
                        }
                    }
                    c.close();
                }
            }
            return result;
        }
    }

    // CalendarContract.Attendees
    public static class _Attendees
    {
        private static void load(ContentResolver contentResolver)
        {
            if (!initialized) {
                initialized = true;
                try { attendeesClass = Class.forName("android.provider.CalendarContract$Attendees"); } catch (Throwable t) { }
                if (null != attendeesClass) {
                    try { queryMethod  =  attendeesClass.getMethod("query", new Class [] { ContentResolver.class, long.class, String[].class }); } catch (Throwable t) { }
                    try { contentUri   = (Uri)attendeesClass.getField("CONTENT_URI").get(null); } catch (Throwable t) { }
                }

                // If we failed to load it through reflection just try the main provider
                if ((null == contentUri) && (null != _CalendarContract.CONTENT_URI(contentResolver))) {
                    contentUri = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(contentResolver), "attendees");
                }
            }
        }

        private static                Class<?>       attendeesClass;

        private static                Method         queryMethod;
        private static                boolean        initialized;
        private static                Uri            contentUri;

        /**
         * Uses the reflected helper when present. If it is missing or throws, it queries the
         * fallback URI directly, with a selection built from the event id: event 42 gives
         * event_id=42. Returns null when neither path is available. A returned cursor belongs to
         * the caller, who must close it.
         */
        public static Cursor query(ContentResolver contentResolver, long eventId, String[] projection)
        {
            load(contentResolver);
            if (null != queryMethod) {
                try {
                    return (Cursor)queryMethod.invoke(null, contentResolver, eventId, projection);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            // If we failed to load it through reflection just try the main provider
            return (null == contentUri) ? null : contentResolver.query(contentUri, projection, "event_id=" + eventId, null, null);
        }
    }

    // CalendarContract.Instances
    public static class _Instances
    {
        /**
         * Same scheme as _Attendees, but the helper has the signature (ContentResolver, String[],
         * long, long). The fallback path is instances/when under the main provider.
         */
        private static void load(ContentResolver contentResolver)
        {
            if (!initialized) {
                initialized = true;
                try { instancesClass = Class.forName("android.provider.CalendarContract$Instances"); } catch (Throwable t) { }
                if (null != instancesClass) {
                    try { queryMethod  =  instancesClass.getMethod("query", new Class [] { ContentResolver.class, String[].class, long.class, long.class }); } catch (Throwable t) { }
                    try { contentUri   = (Uri)instancesClass.getField("CONTENT_URI").get(null); } catch (Throwable t) { }
                }

                // If we failed to load it through reflection just try the main provider
                if ((null == contentUri) && (null != _CalendarContract.CONTENT_URI(contentResolver))) {
                    contentUri = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(contentResolver), "instances/when");
                }
            }
        }

        private static                Class<?>       instancesClass;

        private static                Method         queryMethod;
        private static                boolean        initialized;
        private static                Uri            contentUri;

        public static Cursor query(ContentResolver contentResolver, String[] projection, long begin, long end)
        {
            Cursor result = null;
            load(contentResolver);
            if (null != queryMethod) {
                try {
                    return (Cursor)queryMethod.invoke(null, contentResolver, projection, begin, end);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            if (null != contentUri) {
                // If we failed to load it through reflection just try the main provider
                result = contentResolver.query(Uri.withAppendedPath(contentUri, begin + "/" + end), projection, null, null, null);
            }
            return result;
        }
    }


    // Configuration
    public static class _Configuration
    {
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                // The field and the method are looked up independently, so either can exist
                // without the other.
                try { screenLayoutField = Configuration.class.getField("screenLayout"); } catch (Throwable t) { }
                // The method is looked up on Configuration, where it is later invoked.
                try { setLocaleMethod   = Configuration.class.getMethod("setLocale", new Class [] { Locale.class }); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Field       screenLayoutField;
        private static                      Method      setLocaleMethod;

        /**
         * Returns 0 for a null configuration, a missing field or a failed read.
         */
        public static int screenLayout(Configuration config)
        {
            int result = 0;
            if (null != config) {
                load();
                if (null != screenLayoutField) {
                    try {
                        result = (Integer)screenLayoutField.get(config);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }

        /**
         * With setLocale present, the locale goes through the platform method; without it, the
         * public locale field is written directly. If setLocale exists but throws, the failure is
         * only logged and the field is not written as a fallback. A null configuration makes this
         * a no-op.
         */
        public static void setLocale(Configuration config, Locale locale)
        {
            if (null != config) {
                load();
                if (null != setLocaleMethod) {
                    try {
                        setLocaleMethod.invoke(config, locale);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                } else {
                    config.locale = locale;
                }
            }
        }
    }


    // Contacts
    public static class _Contacts
    {
        /**
         * Prefers the three-argument openContactPhotoInputStream that takes a preferHighres flag.
         * The two-argument form is looked up only when that one is missing, so at most one of the
         * two method fields is ever set.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { contactsClass = Class.forName("android.provider.ContactsContract$Contacts"); } catch (Throwable t) { }
                if (null != contactsClass) {
                    try { contentUri = (Uri)contactsClass.getField("CONTENT_URI").get(null); } catch (Throwable t) { }
                    try { openContactPhotoInputStreamMethod = contactsClass.getMethod("openContactPhotoInputStream", new Class [] { ContentResolver.class, Uri.class, Boolean.TYPE }); } catch (Throwable t) { }
                    if (null == openContactPhotoInputStreamMethod) {
                        try { openContactPhotoInputStreamLegacyMethod = contactsClass.getMethod("openContactPhotoInputStream", new Class [] { ContentResolver.class, Uri.class }); } catch (Throwable t) { }
                    }
                }
            }
        }

        private static                      Class<?>    contactsClass;

        private static                      boolean     initialized;
        private static                      Uri         contentUri;
        private static                      Method      openContactPhotoInputStreamLegacyMethod;
        private static                      Method      openContactPhotoInputStreamMethod;

        /**
         * Null when the ContactsContract.Contacts class or its CONTENT_URI field could not be
         * reached.
         */
        public static Uri CONTENT_URI()
        {
            load();
            return contentUri;
        }

        /**
         * Both forms are static, hence the null receiver. preferHighres is honoured only by the
         * three-argument form and is dropped on the legacy path. Since at most one method is set,
         * a throwing three-argument call does not fall back to the legacy one, and the result is
         * null. A returned stream belongs to the caller, who must close it.
         */
        public static InputStream openContactPhotoInputStream(ContentResolver contentResolver, Uri contactUri, boolean preferHighres)
        {
            load();
            if (null != openContactPhotoInputStreamMethod) {
                try {
                    return (InputStream)openContactPhotoInputStreamMethod.invoke(null, contentResolver, contactUri, preferHighres);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            if (null != openContactPhotoInputStreamLegacyMethod) {
                try {
                    return (InputStream)openContactPhotoInputStreamLegacyMethod.invoke(null, contentResolver, contactUri);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return null;
        }
    }


    // MenuItem
    public static class _MenuItem
    {
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { setShowAsActionMethod = MenuItem.class.getMethod("setShowAsAction", new Class [] { Integer.TYPE }); } catch (Throwable t) { }
                try { getActionViewMethod   = MenuItem.class.getMethod("getActionView"); } catch (Throwable t) { }
                // Require setShowAsActionMethod, the others are optional
                if (null != setShowAsActionMethod) {
                    try { showAsActionIfRoom   = MenuItem.class.getField("SHOW_AS_ACTION_IF_ROOM").getInt(null); } catch (Throwable t) { }
                    try { showAsActionWithText = MenuItem.class.getField("SHOW_AS_ACTION_WITH_TEXT").getInt(null); } catch (Throwable t) { }
                }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      setShowAsActionMethod;
        private static                      Method      getActionViewMethod;
        /**
         * These start with the compile-time constants. load overwrites them from the platform
         * fields only when setShowAsAction was found, and a failed read keeps the initial value.
         */
        private static                      int         showAsActionIfRoom = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        private static                      int         showAsActionWithText = MenuItem.SHOW_AS_ACTION_WITH_TEXT;

        /**
         * The menu item is not checked for null; a null item makes invoke throw, which is logged.
         * The show value, for example from SHOW_AS_ACTION_IF_ROOM below or two such values
         * combined with |, is passed through unchanged.
         */
        public static void setShowAsAction(MenuItem menuItem, int show)
        {
            load();
            if (null != setShowAsActionMethod) {
                try {
                    setShowAsActionMethod.invoke(menuItem, show);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }

        /**
         * Returns the item's action view, or null when the method is missing, the item is null, or
         * the call fails.
         */
        public static View getActionView(MenuItem menuItem)
        {
            View result = null;
            load();
            if (null != getActionViewMethod) {
                try {
                    result = (View)getActionViewMethod.invoke(menuItem);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Calls load first, so the value comes from the platform field on first use when possible,
         * and otherwise keeps its initial value.
         */
        public static int SHOW_AS_ACTION_IF_ROOM()
        {
            load();
            return showAsActionIfRoom;
        }

        public static int SHOW_AS_ACTION_WITH_TEXT()
        {
            load();
            return showAsActionWithText;
        }
    }


    // NDEF Classes

    // NdefMessage && NdefMessage[]
    public static class _NdefMessage
    {
        /**
         * Resolves NdefMessage, its one-argument constructor taking an NdefRecord array, and
         * getRecords, all in one try. An exception stops the remaining steps and leaves the later
         * fields null. The array class comes from an empty array made by _NdefRecord, which runs
         * _NdefRecord.Load first. If that gives null, getClass throws and the catch here logs the
         * failure.
         */
        public static void Load()
        {
            if (!initialized) {
                initialized = true;
                try {
                    // Use reflection to locate the necessary classes and methods to trigger Beam on the relevant phone class
                    ndefMessageClass = Class.forName("android.nfc.NdefMessage");

                    // Short-cut to allow instantiation of NdefRecord[], ugly, I know!
                    final Class<?> ndefRecordsArray = _NdefRecord.createArray(0).getClass();

                    // NdefMessage constructor
                    for (Constructor<?> c : ndefMessageClass.getConstructors()) {
                        // The loop keeps the first public constructor whose single parameter is
                        // the NdefRecord array class. constructor stays null when none matches,
                        // yet getRecords is still looked up.
                        Class<?>[] p = c.getParameterTypes(); 
                        if (p == null || p.length != 1) continue; 
                        if (ndefRecordsArray.equals(p[0])) 
                        { 
                            constructor = c; 
                            break; 
                        } 
                    }
                    getRecordsMethod = ndefMessageClass.getMethod("getRecords");             
                }
                catch (Throwable t) { Debug.log(5, "Failure locating NfcMessage via reflection"); }
            }
        }

        private static                      boolean     initialized;
        private static                      Class<?>    ndefMessageClass;
        private static                      Constructor<?> constructor; 
        private static                      Method      getRecordsMethod;

        /**
         * records should be the NdefRecord array from _NdefRecord.createArray, filled with
         * records. Because it is declared Object, the compiler passes it to newInstance as one
         * argument even though it is an array at run time. Returns null when the constructor is
         * missing or throws.
         */
        public static Object createInstance(Object records)
        {
            Object result = null;
            Load();
            if (null != constructor) {
                try {
                    result = constructor.newInstance(records);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Returns the message's record array as an Object, or null when the method is missing or
         * the call fails, for example on a null message.
         */
        public static Object getRecords(Object message)
        {
            Object result = null;
            Load();
            if (null != getRecordsMethod) {
                try {
                    result = getRecordsMethod.invoke(message);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }
    }

    // NdefRecord && NdefRecord[]
    public static class _NdefRecord
    {
        /**
         * Finds the four-argument constructor (short, byte[], byte[], byte[]), then
         * createApplicationRecord(String) and getPayload, in one try. If createApplicationRecord
         * is missing, getPayload is not looked up either.
         */
        public static void Load()
        {
            if (!initialized) {
                initialized = true;
                try {
                    // Use reflection to locate the necessary classes and methods to trigger Beam on the relevant phone class
                    ndefRecordClass = Class.forName("android.nfc.NdefRecord"); 

                    // Java primitive arrays of specific types can be compared like so
                    final Class<?> typeArrayClass = byte[].class;

                    // NdefRecord constructor
                    for(Constructor<?> c : ndefRecordClass.getConstructors()) 
                    { 
                        Class<?>[] p = c.getParameterTypes(); 
                        if (p == null || p.length != 4) continue; 
                        if (Short.TYPE.equals(p[0]) && typeArrayClass.equals(p[1]) && typeArrayClass.equals(p[2]) && typeArrayClass.equals(p[3])) 
                        { 
                            constructor = c; 
                            break; 
                        } 
                    }

                    // Utility methods
                    createApplicationRecordMethod = ndefRecordClass.getMethod("createApplicationRecord", String.class);
                    getPayloadMethod = ndefRecordClass.getMethod("getPayload");             
                }
                catch (Throwable t) { Debug.log(5, "Failure locating NfcRecord via reflection"); }
            }
        }

        private static                      boolean     initialized;
        private static                      Class<?>    ndefRecordClass;
        private static                      Constructor<?> constructor; 
        private static                      Method      createApplicationRecordMethod;
        private static                      Method      getPayloadMethod;

        /**
         * Static factory, hence the null receiver. Returns the record as an Object, or null when
         * the method is missing or the call throws.
         */
        public static Object createApplicationRecord(String packageName)
        {
            Load();
            Object result = null;
            if (null != createApplicationRecordMethod) {
                try {
                    result = createApplicationRecordMethod.invoke(null, packageName);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Builds an NdefRecord array of the given size by reflection, with every slot null for the
         * caller to fill. It checks getPayloadMethod, which is set last in Load, so an array is
         * made only when every Load step before it succeeded; otherwise it returns null.
         * _NdefMessage.Load calls this with size 0 only to get the array class.
         */
        public static Object createArray(int size)
        {
            Load();
            Object result = null;
            if (null != getPayloadMethod) {
                result = Array.newInstance(ndefRecordClass, size);
            }
            return result;
        }

        /**
         * The short is boxed and the three arrays are passed as given, matched to the constructor
         * found in Load. Returns null when no matching constructor was found or it throws, for
         * example on arguments the platform rejects.
         */
        public static Object createInstance(short tnf, byte[] type, byte[] id, byte[] payload)
        {
            Object result = null;
            Load();
            if (null != constructor) {
                try {
                    result = constructor.newInstance(tnf, type, id, payload);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Returns the record's payload bytes, or null when the method is missing or the call fails
         * on a null or wrong-typed record.
         */
        public static byte[] getPayload(Object record)
        {
            byte[] result = null;
            Load();
            if (null != getPayloadMethod) {
                try {
                    result = (byte[])getPayloadMethod.invoke(record);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }
    }

    // NfcAdapter
    public static class _NfcAdapter
    {
        /**
         * Needs the NfcEvent class first, because both callback methods take it as their parameter
         * type; without it nothing else is tried. The remaining lookups run in one try in a fixed
         * order, so a failure leaves that step and every later field null. The setters and
         * getDefaultAdapter each check only the fields they use.
         */
        public static void Load()
        {
            if (!initialized) {
                initialized = true;
                _NfcEvent.Load();
                if (null !=  _NfcEvent.nfcEventClass) {
                    try {
                        // Use reflection to locate the necessary classes and methods to trigger Beam on the relevant phone class

                        // NfcAdapter$CreateNdefMessageCallback - & - setNdefPushMessageCallback
                        createNdefMessageCallbackClass = Class.forName("android.nfc.NfcAdapter$CreateNdefMessageCallback");
                        createNdefMessageMethod = createNdefMessageCallbackClass.getMethod("createNdefMessage", _NfcEvent.nfcEventClass);

                        // NfcAdapter
                        onNdefPushCompleteCallbackClass = Class.forName("android.nfc.NfcAdapter$OnNdefPushCompleteCallback");
                        onNdefPushCompleteMethod = onNdefPushCompleteCallbackClass.getMethod( "onNdefPushComplete", _NfcEvent.nfcEventClass);

                        nfcAdapterClass  = Class.forName("android.nfc.NfcAdapter"); 
                        getDefaultAdapterMethod = nfcAdapterClass.getMethod("getDefaultAdapter", Context.class);
                        setNdefPushMessageCallbackMethod = nfcAdapterClass.getMethod("setNdefPushMessageCallback", createNdefMessageCallbackClass, Activity.class, Activity[].class);
                        setOnNdefPushCompleteCallbackMethod = nfcAdapterClass.getMethod("setOnNdefPushCompleteCallback", onNdefPushCompleteCallbackClass, Activity.class, Activity[].class);
                    }
                    catch (Throwable t) { Debug.log(5, "Failure locating NfcAdapter via reflection"); }
                }
            }
        }

        private static                     boolean     initialized;

        private static                     Class<?>    createNdefMessageCallbackClass;
        private static                     Method      createNdefMessageMethod;

        private static                     Class<?>    onNdefPushCompleteCallbackClass;
        private static                     Method      onNdefPushCompleteMethod;

        private static                     Class<?>    nfcAdapterClass; 
        private static                     Method      getDefaultAdapterMethod;
        private static                     Method      setNdefPushMessageCallbackMethod;
        private static                     Method      setOnNdefPushCompleteCallbackMethod;

        /**
         * Wraps the local callback in a dynamic proxy that implements the platform's
         * CreateNdefMessageCallback interface. It then registers the proxy on the adapter from
         * getDefaultAdapter for the given activities. The activities array goes in as one argument
         * matching the Activity[] parameter; a call with no extra activities passes an empty
         * array.
         */
        public static void setNdefPushMessageCallback(Object defaultAdapter, final _CreateNdefMessageCallback callback, Activity activity, Activity... activities)
        {
            Load();
            if (null != createNdefMessageCallbackClass && null != setNdefPushMessageCallbackMethod) {
                try {
                    // Force construct a reflected class to use!
                    Object proxyInstance = java.lang.reflect.Proxy.newProxyInstance(createNdefMessageCallbackClass.getClassLoader(), 
                                                                                    new java.lang.Class[] { createNdefMessageCallbackClass },
                                                                                    new CreateMessageHandler(callback));
                    // The proxy was created with the interface's own class loader and implements
                    // the interface found in Load, so it matches the parameter type of the
                    // reflected setter.
                    setNdefPushMessageCallbackMethod.invoke(defaultAdapter, proxyInstance, activity, activities);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }

        /**
         * Same steps as setNdefPushMessageCallback, with a proxy for OnNdefPushCompleteCallback
         * that forwards to the local completion callback.
         */
        public static void setOnNdefPushCompleteCallback(Object defaultAdapter, final _OnNdefPushCompleteCallback callback, Activity activity, Activity... activities)
        {
            Load();
            if (null != onNdefPushCompleteCallbackClass && null != setOnNdefPushCompleteCallbackMethod) {
                try { 
                    // Force construct a reflected class to use!
                    Object proxyInstance = java.lang.reflect.Proxy.newProxyInstance(onNdefPushCompleteCallbackClass.getClassLoader(), 
                                                                                    new java.lang.Class[] { onNdefPushCompleteCallbackClass },
                                                                                    new OnPushCompleteHandler(callback));
                    setOnNdefPushCompleteCallbackMethod.invoke(defaultAdapter, proxyInstance, activity, activities);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }

        /**
         * getDefaultAdapter is static, hence the null receiver. Returns the adapter as an Object,
         * or null when the NFC classes were not found, the call throws, or the call itself returns
         * null.
         */
        public static Object getDefaultAdapter(Context context)
        {
            Object result = null;
            Load();
            if (null != getDefaultAdapterMethod) {
                try {
                    result = getDefaultAdapterMethod.invoke(null, context);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Routes calls made on the proxy. createNdefMessage goes to the local callback with the
         * NfcEvent as an Object, and its return value goes back to the platform. Any other method,
         * such as toString or hashCode, is invoked on the callback object itself. Failures are
         * logged and answered with null.
         */
        private static class CreateMessageHandler implements InvocationHandler 
        {
            public CreateMessageHandler(_CreateNdefMessageCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable 
            {
                Object result = null; 
                try {
                    // Method.equals compares declaring class, name, parameter types and return
                    // type, so this matches the Method the proxy passes in for createNdefMessage.
                    if (method.equals(createNdefMessageMethod))
                    {
                        // createNdefMessage has one parameter, so args[0] is the platform's
                        // NfcEvent.
                        result = this.callback.createNdefMessage(args[0]);
                    }
                    else 
                    { 
                        result = method.invoke(callback, args); 
                    }
                }
                catch (Throwable t) { Debug.ex(t, false); }
                return result; 
            }

            private _CreateNdefMessageCallback callback;
        }

        /**
         * Same routing as CreateMessageHandler. The push-complete branch returns null because the
         * platform method returns nothing.
         */
        private static class OnPushCompleteHandler implements InvocationHandler 
        {
            public OnPushCompleteHandler(_OnNdefPushCompleteCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable 
            {
                Object result = null; 
                try {
                    // Forward the push-complete event to the callback, everything else goes to the callback object itself
                    if (method.equals(onNdefPushCompleteMethod))
                    { 
                        this.callback.onNdefPushComplete(args[0]);
                    }
                    else 
                    { 
                        result = method.invoke(callback, args); 
                    }
                }
                catch (Throwable t) { Debug.ex(t, false); }
                return result; 
            }

            private _OnNdefPushCompleteCallback callback;
        }
    }

    // NfcEvent
    public static class _NfcEvent
    {
        /**
         * Only resolves the NfcEvent class. _NfcAdapter reads nfcEventClass directly, which works
         * because nested classes share access to the private members of their enclosing class.
         */
        public static void Load()
        {
            if (!initialized) {
                initialized = true;
                try {
                    // Use reflection to locate the necessary classes and methods to trigger Beam on the relevant phone class
                    nfcEventClass = Class.forName("android.nfc.NfcEvent"); 
                }
                catch (Throwable t) { Debug.log(5, "Failure locating NfcEvent via reflection"); }
            }
        }

        private static                     boolean     initialized;
        private static                     Class<?>    nfcEventClass; 
    }

    // Callbacks to support NFC, to be used with Reflection._NfcAdapter & replace:
    // android.nfc.NfcAdapter.CreateNdefMessageCallback
    // android.nfc.NfcAdapter.OnNdefPushCompleteCallback
    public interface _CreateNdefMessageCallback 
    {
        /**
         * event is the platform NfcEvent passed through as an Object. The return value is handed
         * back to the platform as the message to push, so it should be an NdefMessage, for example
         * one built with _NdefMessage.createInstance, or null.
         */
        Object createNdefMessage(Object event);
    }

    public interface _OnNdefPushCompleteCallback 
    {
        /**
         * Called through the proxy registered by _NfcAdapter.setOnNdefPushCompleteCallback; event
         * is the platform NfcEvent as an Object.
         */
        void onNdefPushComplete(Object event);
    }

    // PackageInfo
    public static class _PackageInfo
    {
        /**
         * The two fields are looked up independently, so one can be present without the other.
         */
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { firstInstallTimeField = PackageInfo.class.getField("firstInstallTime"); } catch (Throwable t) { }
                try { lastUpdateTimeField   = PackageInfo.class.getField("lastUpdateTime"); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Field       firstInstallTimeField;
        private static                      Field       lastUpdateTimeField;

        /**
         * Returns 0 for a null package info, a missing field or a failed read; the boxed Long from
         * the field is unboxed here.
         */
        public static long firstInstallTime(PackageInfo packageInfo)
        {
            long result = 0;
            if (null != packageInfo) {
                load();
                if (null != firstInstallTimeField) {
                    try {
                        result = (Long)firstInstallTimeField.get(packageInfo);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }

        /**
         * Same rules as firstInstallTime, depending only on its own field lookup.
         */
        public static long lastUpdateTime(PackageInfo packageInfo)
        {
            long result = 0;
            if (null != packageInfo) {
                load();
                if (null != lastUpdateTimeField) {
                    try {
                        result = (Long)lastUpdateTimeField.get(packageInfo);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return result;
        }
    }

    // PackageManager
    public static class _PackageManager
    {
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { hasSystemFeatureMethod = PackageManager.class.getMethod("hasSystemFeature", String.class); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      hasSystemFeatureMethod;

        /**
         * Returns false when the method is missing or the call fails, including for a null
         * manager, so false also stands for "could not ask".
         */
        public static boolean hasSystemFeature(PackageManager manager, String feature)
        {
            boolean result = false;
            load();
            if (null != hasSystemFeatureMethod) {
                try {
                    result = (Boolean)hasSystemFeatureMethod.invoke(manager, feature);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }
    }


    // BitmapDrawable
    public static class _BitmapDrawable
    {
        /**
         * Searches the public constructors for exactly (Resources, Bitmap), checking the count and
         * each parameter type. constructor stays null when none matches.
         */
        public static void Load()
        {
            if (!initialized) {
                initialized = true;
                try {
                    // Use reflection to locate the BitmapDrawable constructor
                    for (Constructor<?> ctor : BitmapDrawable.class.getConstructors()) {
                        Class<?>[] p = ctor.getParameterTypes();
                        if (p == null || p.length != 2)                    continue;
                        if (!Resources.class.equals(p[0]))                 continue;
                        if (!Bitmap.class.equals(p[1]))                    continue;
                        constructor = ctor;
                        break;                    
                    }
                }
                catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Constructor<?> constructor;

        /**
         * Falls back to the one-argument BitmapDrawable(Bitmap) constructor whenever the
         * two-argument one is missing or throws, so a drawable is returned whenever that
         * constructor succeeds. The fallback ignores the resources argument.
         */
        public static BitmapDrawable createInstance(Resources resources, Bitmap bitmap)
        {
            BitmapDrawable result = null;
            Load();
            if (null != constructor) {
                try {
                    result = (BitmapDrawable)constructor.newInstance(resources, bitmap);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            if (null == result) {
                result = new BitmapDrawable(bitmap);
            }
            return result;
        }
    }


    // MotionEvent
    public static class _MotionEvent
    {
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { getActionMaskedMethod = MotionEvent.class.getMethod("getActionMasked"); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      getActionMaskedMethod;

        /**
         * event must be non-null on the fallback path, because getAction is called on it directly.
         * The fallback returns the raw action, which on multi-pointer events still carries the
         * pointer index bits that getActionMasked strips.
         */
        public static int getActionMasked(MotionEvent event)
        {
            load();
            if (null != getActionMaskedMethod) {
                try {
                    return (Integer)getActionMaskedMethod.invoke(event);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return event.getAction();
        }
    }


    // SmsManager
    public static class _SmsManager
    {
        /**
         * Prefers android.telephony.SmsManager and tries the older gsm package class only when
         * that one is missing. The three methods are looked up in one try, so if one is missing
         * the later ones stay null. The return value reports whether all three exist; it is
         * recomputed on every call from the cached fields.
         */
        public static boolean Load()
        {
            if (!initialized) {
                initialized = true;
                try { smsManagerClass = Class.forName("android.telephony.SmsManager"); } catch (Throwable t) { }
                if (null ==  smsManagerClass) {
                    try { smsManagerClass = Class.forName("android.telephony.gsm.SmsManager"); } catch (Throwable t) { Debug.ex(t, false); }
                }
                if (null !=  smsManagerClass) {
                    Debug.log(1, "Using " + smsManagerClass + " to send SMS");
                    try {
                        getDefaultMethod              = smsManagerClass.getMethod("getDefault");
                        divideMessageMethod           = smsManagerClass.getMethod("divideMessage", String.class);
                        sendMultipartTextMessageMethod = smsManagerClass.getMethod("sendMultipartTextMessage", String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
            return ((null != getDefaultMethod) && (null != divideMessageMethod) && (null != sendMultipartTextMessageMethod));
        }

        private static                      boolean     initialized;
        private static                      Class<?>    smsManagerClass;
        private static                      Method      divideMessageMethod;
        private static                      Method      getDefaultMethod;
        private static                      Method      sendMultipartTextMessageMethod;

        /**
         * object is the manager instance from getDefault. The unchecked cast matches the list
         * return type of the divideMessage signature found in Load. Returns null when the method
         * is unavailable or the call fails.
         */
        public static ArrayList<String> divideMessage(Object object, String text)
        {
            ArrayList<String> result = null;
            Load();
            if (null != divideMessageMethod) {
                try {
                    result = (ArrayList<String>)divideMessageMethod.invoke(object, text);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * getDefault is static, hence the null receiver. Returns the platform manager as an
         * Object, or null.
         */
        public static Object getDefault()
        {
            Object result = null;
            Load();
            if (null != getDefaultMethod) {
                try {
                    result = getDefaultMethod.invoke(null);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Pass the parts from divideMessage and the manager from getDefault. Nothing is returned:
         * a missing method makes this a silent no-op and a failing call is only logged, so callers
         * that need to know should check the result of Load first.
         */
        public static void sendMultipartTextMessage(Object object, String destinationAddress, String scAddress, ArrayList<String> parts,
                                                    ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents)
        {
            Load();
            if (null != sendMultipartTextMessageMethod) {
                try {
                    sendMultipartTextMessageMethod.invoke(object, destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }
    }


    // SmsMessage
    public static class _SmsMessage
    {
        /**
         * Same scheme as _SmsManager: the newer class is preferred, and the four methods are
         * looked up in one try, so a failure leaves that method and every later one null.
         */
        public static void Load()
        {
            if (!initialized) {
                initialized = true;
                try { smsMessageClass = Class.forName("android.telephony.SmsMessage"); } catch (Throwable t) { }
                if (null ==  smsMessageClass) {
                    try { smsMessageClass = Class.forName("android.telephony.gsm.SmsMessage"); } catch (Throwable t) { Debug.ex(t, false); }
                }
                if (null !=  smsMessageClass) {
                    Debug.log(1, "Using " + smsMessageClass + " to read SMS");
                    try {
                        createFromPduMethod           = smsMessageClass.getMethod("createFromPdu", byte[].class);
                        getTimestampMillisMethod      = smsMessageClass.getMethod("getTimestampMillis");
                        getDisplayMessageBodyMethod   = smsMessageClass.getMethod("getDisplayMessageBody");
                        getDisplayOriginatingAddressMethod = smsMessageClass.getMethod("getDisplayOriginatingAddress");
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        private static                      boolean     initialized;
        private static                      Class<?>    smsMessageClass;
        private static                      Method      createFromPduMethod;
        private static                      Method      getDisplayMessageBodyMethod;
        private static                      Method      getDisplayOriginatingAddressMethod;
        private static                      Method      getTimestampMillisMethod;

        /**
         * createFromPdu is static, hence the null receiver. A byte[] is not an Object[], so invoke
         * receives it as the single argument. Returns null on any failure.
         */
        public static Object createFromPdu(byte[] pdu)
        {
            Object result = null;
            Load();
            if (null != createFromPduMethod) {
                try {
                    result = createFromPduMethod.invoke(null, pdu);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Returns the message body, or null when the method is missing or the object is null or
         * not a message.
         */
        public static String getDisplayMessageBody(Object object)
        {
            String result = null;
            Load();
            if (null != getDisplayMessageBodyMethod) {
                try {
                    result = (String)getDisplayMessageBodyMethod.invoke(object);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        public static String getDisplayOriginatingAddress(Object object)
        {
            String result = null;
            Load();
            if (null != getDisplayOriginatingAddressMethod) {
                try {
                    result = (String)getDisplayOriginatingAddressMethod.invoke(object);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * The cast first to Long and then to long unboxes the result. A null result throws there
         * and ends in the catch, leaving 0.
         */
        public static long getTimestampMillis(Object object)
        {
            long result = 0;
            Load();
            if (null != getTimestampMillisMethod) {
                try {
                    result = (long)(Long)getTimestampMillisMethod.invoke(object);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }
    }


    // Service
    public static class _Service
    {
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                // Ideally load NEW methods, otherwise use setForegroundMethod as a backup
                try { startForegroundMethod = Service.class.getMethod("startForeground", new Class [] { Integer.TYPE, Notification.class }); } catch (Throwable t) { }
                try { stopForegroundMethod  = Service.class.getMethod("stopForeground", new Class [] { Boolean.TYPE }); } catch (Throwable t) { }
                // setForeground is looked up only when either of the newer methods is missing, so
                // with both present setForegroundMethod stays null.
                if ((null == startForegroundMethod) || (null == stopForegroundMethod)) {
                    try { setForegroundMethod = Service.class.getMethod("setForeground", Boolean.TYPE); } catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      startForegroundMethod;
        private static                      Method      stopForegroundMethod;
        private static                      Method      setForegroundMethod;

        /**
         * Uses the newer pair only when both were found, and otherwise setForeground(true), which
         * takes no id or notification. notification must be non-null on the newer path because its
         * toString is logged before the call; a failure there or in invoke is only logged. A null
         * service makes this a no-op.
         */
        public static void startForeground(Service service, int id, Notification notification)
        {
            if (null != service) {
                load();
                try {
                    if ((null != startForegroundMethod) && (null != stopForegroundMethod)) {
                        // New Android 2.x devices
                        Debug.log(1, "Calling newer Service.startForeground()");
                        Debug.log(1, notification.toString());
                        startForegroundMethod.invoke(service, new Object[] { id, notification });
                    } else if (null != setForegroundMethod) {
                        // Old Android 1.5 and 1.6 devices
                        Debug.log(1, "Calling older Service.setForeground(true)");
                        setForegroundMethod.invoke(service, new Object[] { true });
                    }
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }

        /**
         * Mirrors startForeground: stopForeground(removeNotification) on the newer path, and
         * setForeground(false) on the older one, where removeNotification is ignored.
         */
        public static void stopForeground(Service service, boolean removeNotification)
        {
            if (null != service) {
                load();
                try {
                    if ((null != startForegroundMethod) && (null != stopForegroundMethod)) {
                        // New Android 2.x devices
                        Debug.log(1, "Calling newer Service.stopForeground()");
                        stopForegroundMethod.invoke(service, new Object[] { removeNotification });
                    } else if (null != setForegroundMethod) {
                        // Old Android 1.5 and 1.6 devices
                        Debug.log(1, "Calling older Service.setForeground(false)");
                        setForegroundMethod.invoke(service, new Object[] { false });
                    }
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }
    }


    // UiModeManager
    public static class _UiModeManager
    {
        /**
         * Resolves the class and fetches the system service from the context given on the first
         * call only; later calls ignore their context. The five methods are looked up in one try,
         * in order, so a failure leaves that method and every later one null. If the first context
         * is null, the exception is swallowed and the manager stays null for the life of the
         * process.
         */
        public static void Load(Context context)
        {
            if (!initialized) {
                initialized = true;
                try {
                    uiModeManagerClass = Class.forName("android.app.UiModeManager");
                    uiModeManager = context.getSystemService("uimode");
                }
                catch (Throwable t) { }
                if ((null != uiModeManager) && (null != uiModeManagerClass)) {
                    try {
                        getCurrentModeTypeMethod = uiModeManagerClass.getMethod("getCurrentModeType");
                        disableCarModeMethod     = uiModeManagerClass.getMethod("disableCarMode", Integer.TYPE);
                        enableCarModeMethod      = uiModeManagerClass.getMethod("enableCarMode", Integer.TYPE);
                        getNightModeMethod       = uiModeManagerClass.getMethod("getNightMode");
                        setNightModeMethod       = uiModeManagerClass.getMethod("setNightMode", Integer.TYPE);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

        private static                      boolean     initialized;
        private static                      Class<?>    uiModeManagerClass;
        private static                      Object      uiModeManager;
        private static                      Method      getCurrentModeTypeMethod;
        private static                      Method      disableCarModeMethod;
        private static                      Method      enableCarModeMethod;
        private static                      Method      getNightModeMethod;
        private static                      Method      setNightModeMethod;

        /**
         * Acts on the manager cached by the first Load; the flags are passed through unchanged,
         * and nothing happens when the manager or method is absent.
         */
        public static void disableCarMode(Context context, int flags)
        {
            Load(context);
            if ((null != uiModeManager) && (null != disableCarModeMethod)) {
                try {
                    disableCarModeMethod.invoke(uiModeManager, flags);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }

        public static void enableCarMode(Context context, int flags)
        {
            Load(context);
            if ((null != uiModeManager) && (null != enableCarModeMethod)) {
                try {
                    enableCarModeMethod.invoke(uiModeManager, flags);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }

        /**
         * Returns 0 when the manager or method is unavailable or the call fails.
         */
        public static int getCurrentModeType(Context context)
        {
            int result = 0;
            Load(context);
            if ((null != uiModeManager) && (null != getCurrentModeTypeMethod)) {
                try {
                    result = (Integer)getCurrentModeTypeMethod.invoke(uiModeManager);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        /**
         * Starts from 1 rather than 0, so 1 is returned when the manager or method is unavailable
         * or the call fails, unlike getCurrentModeType.
         */
        public static int getNightMode(Context context)
        {
            int result = 1;
            Load(context);
            if ((null != uiModeManager) && (null != getNightModeMethod)) {
                try {
                    result = (Integer)getNightModeMethod.invoke(uiModeManager);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
            return result;
        }

        public static void setNightMode(Context context, int mode)
        {
            Load(context);
            if ((null != uiModeManager) && (null != setNightModeMethod)) {
                try {
                    setNightModeMethod.invoke(uiModeManager, mode);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }
        }
    }


    // View
    public static class _View 
    {
        private static void load()
        {
            if (!initialized) {
                initialized = true;
                try { setLayerTypeMethod = View.class.getMethod("setLayerType", new Class [] { Integer.TYPE, Paint.class }); } catch (Throwable t) { }
            }
        }

        private static                      boolean     initialized;
        private static                      Method      setLayerTypeMethod;

        /**
         * A no-op for a null view or a missing method. paint is passed through as given, null
         * included, and layerType is boxed to match the int parameter.
         */
        public static void setLayerType(View view, int layerType, Paint paint)
        {
            if (null != view) {
                load();
                if (null != setLayerTypeMethod) {
                    try {
                        setLayerTypeMethod.invoke(view, layerType, paint);
                    }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }
        }

    }

}
