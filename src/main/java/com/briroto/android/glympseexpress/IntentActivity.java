/*
 * Wraps one activity that can handle an Intent, as the package manager resolves it, and builds
 * sorted lists of them for picking a target app. getIntentActivities queries the package manager
 * and drops entries that lack a package or activity name or that the filter rejects. It flags the
 * entry matching a saved preference as the default, then sorts the list case-insensitively by sort
 * name. Each instance lazily loads and caches its icon, label and sort name, and can build an
 * explicit copy of the intent or an app-details settings intent. IntentActivityPref keeps the
 * saved choice as one "flag;package;activity" string in the preferences manager.
 */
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

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class IntentActivity {

    //=====================================================================
    //
    // Member Variables
    //
    //=====================================================================

    private Intent              _intent;
    private PackageManager      _packageManager;
    private ResolveInfo         _resolveInfo;
    /**
     * True when this entry's package and activity both equal those of a valid saved preference.
     */
    private boolean             _default;
    private String              _name;
    private String              _sortName;
    private Drawable            _drawable;
    /**
     * Set before the icon load is tried, so a failed load leaves _drawable null and is not
     * retried.
     */
    private boolean             _drawableLoaded;

    //=====================================================================
    //
    // Interfaces
    //
    //=====================================================================

    public interface IntentActivityFilter {
        /**
         * Only called for entries whose package and activity names are both non-empty; returning
         * false leaves the entry out.
         */
        boolean shouldInclude(String packageName, String activityName);
    }

    //=====================================================================
    //
    // Constructor
    //
    //=====================================================================

    public IntentActivity(boolean isDefault, Intent intent, PackageManager packageManager, ResolveInfo resolveInfo) {
        _default = isDefault;
        _intent = intent;
        _packageManager = packageManager;
        _resolveInfo = resolveInfo;
    }

    /**
     * Returns null rather than an empty list when the intent is null, nothing passes the filter,
     * or the query fails. For example, with a saved "1;pkg;Act" and a resolved pkg/Act entry, the
     * result holds only that entry; with "0;pkg;Act" the entry stays among the others and is just
     * flagged default.
     */
    public static List<IntentActivity> getIntentActivities(Intent intent,
                                                           IntentActivityFilter filter, String prefName) {
        List<IntentActivity> intentActivities = null;

        IntentActivityPref intentActivityPref =
                Helpers.isEmpty(prefName) ? null : new IntentActivityPref(prefName);
        // A preference with no stored value or a malformed one is dropped, so no entry can be
        // flagged default.
        if (null != intentActivityPref && !intentActivityPref.isValid()) {
            intentActivityPref = null;
        }

        // Get list of intent activities
        if (null != intent) {
            try {
                PackageManager packageManager = App.instance().getPackageManager();
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                // Lets the loop run unchanged when the query gives back null.
                resolveInfos = Helpers.emptyIfNull(resolveInfos);
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // Bail early if it fails the filter
                    if (null != resolveInfo.activityInfo &&
                            !Helpers.isEmpty(resolveInfo.activityInfo.packageName) &&
                            !Helpers.isEmpty(resolveInfo.activityInfo.name)) {
                        if (null == filter ||
                                filter.shouldInclude(resolveInfo.activityInfo.packageName,
                                        resolveInfo.activityInfo.name)) {
                            if (null == intentActivities) {
                                intentActivities = new LinkedList<IntentActivity>();
                            }
                            boolean isDefault =
                                    null != intentActivityPref &&
                                    resolveInfo.activityInfo.packageName.equals(intentActivityPref._packageName) &&
                                    resolveInfo.activityInfo.name.equals(intentActivityPref._activityName);
                            // An "always" preference discards every entry added before it.
                            if (isDefault && intentActivityPref._always) {
                                // If this item is the preference then make it the only item
                                intentActivities.clear();
                            }
                            intentActivities.add(
                                    new IntentActivity(isDefault, intent, packageManager, resolveInfo));
                            // Stopping here keeps later entries out, so the list holds only the
                            // preferred item.
                            if (isDefault && intentActivityPref._always) {
                                break;
                            }
                        }
                    }
                }
                if (null != intentActivities) {
                    // The comparator calls getSortName, so every label is loaded here rather than
                    // on first display.
                    Collections.sort(intentActivities, new IntentActivityComparator());
                }
            } catch (Throwable ex) {
                // Any failure, including one thrown by the filter, is logged. The list built so
                // far is still returned, possibly unsorted.
                Debug.ex(ex, false);
            }
        }

        return intentActivities;
    }

    //=====================================================================
    //
    // Public Methods
    //
    //=====================================================================

    public Intent getAppInfoIntent() {
        // Builds the system app-details screen intent with data "package:" plus the activity's
        // package. Null when there is no package name.
        Intent appInfo = null;

        if (null != _resolveInfo &&
                null != _resolveInfo.activityInfo &&
                !Helpers.isEmpty(_resolveInfo.activityInfo.packageName)) {
            appInfo = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appInfo.setData(Uri.parse("package:" + _resolveInfo.activityInfo.packageName));
        }

        return appInfo;
    }

    public Drawable getDrawable() {
        // Loads at most once per instance, whether or not the load succeeded.
        if (!_drawableLoaded) {
            _drawableLoaded = true;
            try {
                _drawable = _resolveInfo.loadIcon(_packageManager);
            } catch (Throwable ex) {
                Debug.ex(ex, false);
            }
        }
        return _drawable;
    }

    public String getName() {
        // The label comes from the package manager and is then passed through
        // ShareViaManager.getAppName with the package name. safeStr is applied whether or not
        // loading threw, and the result is cached in _name.
        if (null == _name) {
            try {
                _name = _resolveInfo.loadLabel(_packageManager).toString();
                if (null != _resolveInfo && null != _resolveInfo.activityInfo &&
                        null != _resolveInfo.activityInfo.packageName) {
                    _name = ShareViaManager.getAppName(_name, _resolveInfo.activityInfo.packageName);
                }
            } catch (Throwable ex) {
                Debug.ex(ex, false);
            }
            _name = Helpers.safeStr(_name);
        }
        return _name;
    }

    /**
     * Copies the stored intent and pins the copy to this package and activity, so it starts that
     * activity directly. The stored intent is left as it was, and null comes back if any part is
     * missing.
     */
    public Intent getResolvedIntent() {
        Intent intent = null;
        if (null != _intent && null != _resolveInfo && null != _resolveInfo.activityInfo &&
                !Helpers.isEmpty(_resolveInfo.activityInfo.packageName) &&
                !Helpers.isEmpty(_resolveInfo.activityInfo.name)) {
            intent = new Intent(_intent);
            intent.setComponent(new ComponentName(_resolveInfo.activityInfo.packageName,
                    _resolveInfo.activityInfo.name));
        }
        return intent;
    }

    public String getSortName() {
        if (null == _sortName) {
            // Derived from getName through Util.getSortName and cached for later comparisons.
            _sortName = Util.getSortName(getName());
        }
        return _sortName;
    }

    public ResolveInfo getResolveInfo() {
        return _resolveInfo;
    }

    public boolean isDefault() {
        return _default;
    }

    //=====================================================================
    //
    // Implementation
    //
    //=====================================================================

    public static class IntentActivityComparator implements Comparator<IntentActivity> {
        @Override
        public int compare(IntentActivity item1, IntentActivity item2) {
            String str1 = Helpers.safeStr(item1.getSortName());
            String str2 = Helpers.safeStr(item2.getSortName());
            // Case-insensitive, so "apple" sorts before "Banana".
            return str1.compareToIgnoreCase(str2);
        }
    }

    public static class IntentActivityPref {

        String _name;
        boolean _always;
        String _packageName;
        String _activityName;

        public IntentActivityPref(String name) {
            _name = name;
            // A stored "1;com.app;com.app.Main" gives _always true, package com.app and activity
            // com.app.Main. Any first part other than "0" counts as always, and a value that does
            // not split into exactly three parts leaves every field unset, so isValid is false.
            String pref = App.instance().getPrefsManager().getString(name, null);
            if (!Helpers.isEmpty(pref)) {
                Vector<String> strings = Helpers.strSplit(pref, ';');
                if (3 == strings.size()) {
                    _always = !"0".equals(strings.get(0));
                    _packageName = strings.get(1);
                    _activityName = strings.get(2);
                }
            }
        }

        public void save(boolean sync) {
            // Writes the same three-part layout the constructor parses, with the flag as 1 or 0.
            String pref = String.format("%d;%s;%s",
                    (_always ? 1 : 0), _packageName, _activityName);
            App.instance().getPrefsManager().put(_name, pref, sync);
        }

        public boolean isValid() {
            return !Helpers.isEmpty(_packageName) &&
                    !Helpers.isEmpty(_activityName);
        }

    }

} // IntentActivity
