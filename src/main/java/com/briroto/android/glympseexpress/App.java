/*
 * Application subclass that stores itself in a static field when it is constructed, so
 * App.instance() gives code anywhere access to it. Each manager getter creates its manager on
 * first request and returns that same instance afterwards. onCreate starts the Briroto manager
 * when the application starts.
 */
package com.briroto.android.glympseexpress;

import android.app.Application;

public class App extends Application
{
    /**
     * Assigned in the constructor; instance() returns null until the application object has been
     * constructed.
     */
    private static App _instance;

    private BrirotoManager _brirotoManager;
    private RecipientsManager _recipientsManager;
    private ShareViaManager _shareViaManager;
    private PrefsManager _prefsManager;

    public App()
    {
        super();
        _instance = this;
    }

    public BrirotoManager getBrirotoManager()
    {
        if (_brirotoManager == null)
        {
            _brirotoManager = new BrirotoManager();
        }
        return _brirotoManager;
    }

    public PrefsManager getPrefsManager()
    {
        if (_prefsManager == null)
        {
            _prefsManager = new PrefsManager();
        }
        return _prefsManager;
    }

    public RecipientsManager getRecipientsManager()
    {
        if (_recipientsManager == null)
        {
            _recipientsManager = new RecipientsManager();
        }
        return _recipientsManager;
    }

    public ShareViaManager getShareViaManager()
    {
        if (_shareViaManager == null)
        {
            _shareViaManager = new ShareViaManager();
        }
        return _shareViaManager;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        getBrirotoManager().start();
    }

    public static App instance()
    {
        return _instance;
    }
}
