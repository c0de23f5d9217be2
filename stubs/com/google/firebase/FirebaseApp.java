// Stand-in for com.google.firebase.FirebaseApp, written for this project (no registry serves
// Firebase). Only the members the project calls, plus delete() for tests; not the vendor's code.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A named set of options in this process. Apps are made by initializeApp and looked up by name;
 * the only component get() hands out is FirebaseMessaging, one per app.
 */
public class FirebaseApp
{
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new HashMap<String, FirebaseApp>();

    private final Context _context;
    private final String _name;
    private final FirebaseOptions _options;
    private FirebaseMessaging _messaging;

    private FirebaseApp(Context context, String name, FirebaseOptions options)
    {
        _context = context;
        _name = name;
        _options = options;
    }

    /** Makes the app called name; fails if one of that name is already there. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name)
    {
        if (context == null || options == null || name == null)
        {
            throw new IllegalArgumentException("context, options and name are required");
        }
        Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        synchronized (APPS)
        {
            // Names are used as given here, unlike the real FirebaseApp, which trims them first.
            if (APPS.containsKey(name))
            {
                throw new IllegalStateException("FirebaseApp " + name + " already exists");
            }
            FirebaseApp app = new FirebaseApp(appContext, name, options);
            APPS.put(name, app);
            return app;
        }
    }

    /** The default app; fails when none was made. */
    public static FirebaseApp getInstance()
    {
        return getInstance(DEFAULT_APP_NAME);
    }

    /** The app called name; fails when none was made. */
    public static FirebaseApp getInstance(String name)
    {
        synchronized (APPS)
        {
            FirebaseApp app = APPS.get(name);
            if (app == null)
            {
                throw new IllegalStateException("FirebaseApp " + name + " doesn't exist");
            }
            return app;
        }
    }

    public FirebaseOptions getOptions()
    {
        return _options;
    }

    public String getName()
    {
        return _name;
    }

    public Context getApplicationContext()
    {
        return _context;
    }

    /** This app's FirebaseMessaging; any other type fails. */
    public <T> T get(Class<T> type)
    {
        if (type != FirebaseMessaging.class)
        {
            throw new IllegalArgumentException("no component " + type);
        }
        synchronized (this)
        {
            if (_messaging == null)
            {
                _messaging = new FirebaseMessaging(this);
            }
            return type.cast(_messaging);
        }
    }

    /** Forgets this app, so its name can be used again (tests start afresh with it). */
    public void delete()
    {
        // The getters still work on a deleted app here; the real FirebaseApp throws
        // IllegalStateException from them once it is deleted.
        synchronized (APPS)
        {
            if (APPS.get(_name) == this)
            {
                APPS.remove(_name);
            }
        }
    }
}
