/*
 * Wraps one private SharedPreferences file with typed getters that log any error and fall back to
 * the caller's default. The setters stage changes on a single shared editor. Each put or remove
 * writes only when the key is absent or its stored value differs, then tells every registered
 * listener the key. With immediate set, the editor is applied first. Otherwise the change waits on
 * the editor until a later apply, and until then the getters still return the stored value.
 */
package com.briroto.android.glympseexpress;

import android.content.Context;
import android.content.SharedPreferences;

import com.briroto.android.lib.Debug;
import com.briroto.android.util.ListenerList;

public class PrefsManager {

    /**
     * Receives the key after a change has been staged, and applied too if it was immediate.
     */
    interface PrefManagerListener {
        void prefChanged(String key);
    }

    public static final String PREF_LONG_LAST_DURATION = "LastDuration";
    public static final String PREF_STRING_MAILTO_DEFAULT = "MailtoDefault";
    public static final String PREF_STRING_SMSTO_DEFAULT = "SmstoDefault";
    public static final String PREF_BOOLEAN_DEBUG_MODE = "DebugMode";
    public static final String PREF_ORIGINAL_BUILD = "OrigBuild";
    public static final String PREF_ORIGINAL_BUILD_NAME = "OrigBuildName";
    public static final String PREF_TOTAL_RUNS = "TotalRuns";

    private static final String PREF_NAME = "BrirotoExpress";

    private SharedPreferences _preferences;
    /**
     * One editor for the object's whole life; staged edits from every put and remove pile up here
     * until apply writes them together.
     */
    private SharedPreferences.Editor _editor;
    private ListenerList<PrefManagerListener> _prefManagerListeners = new ListenerList<PrefManagerListener>();

    public PrefsManager() {
        _preferences = App.instance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        _editor = _preferences.edit();
    }

    /**
     * Applying before notifying lets listeners of an immediate change read the new value back
     * through the getters.
     */
    private void postPut(String key, boolean immediate) {
        if (immediate) {
            apply();
        }
        for (PrefManagerListener listener : _prefManagerListeners.getImmutableList()) {
            listener.prefChanged(key);
        }
    }

    public boolean getBool(String key, boolean defaultBool) {
        boolean result = defaultBool;
        try {
            result = _preferences.getBoolean(key, defaultBool);
        } catch (Throwable ex) {
            Debug.ex(ex, false);
        }
        return result;
    }

    public int getInt(String key, int defaultInt) {
        int result = defaultInt;
        try {
            result = _preferences.getInt(key, defaultInt);
        } catch (Throwable ex) {
            Debug.ex(ex, false);
        }
        return result;
    }

    public long getLong(String key, long defaultLong) {
        long result = defaultLong;
        try {
            result = _preferences.getLong(key, defaultLong);
        } catch (Throwable ex) {
            Debug.ex(ex, false);
        }
        return result;
    }


    public String getString(String key, String defaultString) {
        String result = defaultString;
        try {
            result = _preferences.getString(key, defaultString);
        } catch (Throwable ex) {
            Debug.ex(ex, false);
        }
        return result;
    }

    /**
     * A null value means remove. Otherwise, a key already holding "x" and put again with "x"
     * writes nothing and fires no listener.
     */
    public void put(String key, String val, boolean immediate) {
        if (null == val) {
            remove(key, immediate);
        } else if (!_preferences.contains(key) ||
                !getString(key, "").equals(val)) {
            _editor.putString(key, val);
            postPut(key, immediate);
        }
    }

    public void remove(String key, boolean immediate) {
        // A no-op, with no listener call, when the key is not in the stored preferences.
        if (_preferences.contains(key)) {
            _editor.remove(key);
            postPut(key, immediate);
        }
    }

    public void put(String key, boolean val, boolean immediate) {
        // The contains check is needed because getBool's false default would otherwise hide a
        // first write of false.
        if (!_preferences.contains(key) || getBool(key, false) != val) {
            _editor.putBoolean(key, val);
            postPut(key, immediate);
        }
    }

    public void put(String key, int val, boolean immediate) {
        // As with booleans, contains keeps a first write of 0 from being skipped.
        if (!_preferences.contains(key) || getInt(key, 0) != val) {
            _editor.putInt(key, val);
            postPut(key, immediate);
        }
    }

    public void put(String key, long val, boolean immediate) {
        if (!_preferences.contains(key) || getLong(key, 0) != val) {
            _editor.putLong(key, val);
            postPut(key, immediate);
        }
    }

    public void addListener(PrefManagerListener listener) {
        _prefManagerListeners.add(listener);
    }

    public void apply() {
        // SharedPreferences.Editor.apply writes asynchronously, but later reads see the new
        // values.
        _editor.apply();
    }

    public boolean contains(String key) {
        return _preferences.contains(key);
    }

    public void removeListener(PrefManagerListener listener) {
        _prefManagerListeners.remove(listener);
    }

} // PrefsManager
