/*
 * Makes each Application lifecycle, theme, service and receiver call write one line to the flow
 * log before the base behavior runs. Every override calls LogFlow.logMethod with the runtime class
 * and the call's arguments boxed into an array, then calls super with the same arguments and
 * returns its result unchanged. LogFlow takes the method name from the stack frame right above
 * logMethod, so each override has to make that call itself and not through a helper.
 */
package com.briroto.android.logflow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;

/**
 * Simple class for quickly enabling method call logging in classes derived from Android Application.
 */
public class LogApplication extends Application {
    /**
     * getClass() here already gives the subclass being built, and the stack frame is the
     * constructor, so the line reads like "MyApp.<init>()".
     */
    public LogApplication() {
        super();
        LogFlow.logMethod(this.getClass(), null);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Logs before super runs, so the line appears even if attaching the context throws.
        LogFlow.logMethod(this.getClass(), new Object[] { context });
        super.attachBaseContext(context);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // flags is autoboxed into the array; for flags 1 the line ends with ", 1)" after the
        // intent and connection strings.
        LogFlow.logMethod(this.getClass(), new Object[] { service, conn, flags });
        return super.bindService(service, conn, flags);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes no arguments, so the line reads "MyApp.onConfigurationChanged()" whatever
        // newConfig holds.
        LogFlow.logMethod(this.getClass(), null);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        LogFlow.logMethod(this.getClass(), null);
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        LogFlow.logMethod(this.getClass(), null);
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        LogFlow.logMethod(this.getClass(), null);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // The int level is boxed and printed through Integer.toString inside LogFlow.
        LogFlow.logMethod(this.getClass(), new Object[] { level });
        super.onTrimMemory(level);
    }

    @Override
    public void setTheme(int resid) {
        LogFlow.logMethod(this.getClass(), new Object[] { resid });
        super.setTheme(resid);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        LogFlow.logMethod(this.getClass(), new Object[] { conn });
        super.unbindService(conn);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The Intent from super is returned as is; logging does not change it.
        LogFlow.logMethod(this.getClass(), new Object[] { receiver, filter });
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        // A null permission or scheduler prints as "null" in the argument list.
        LogFlow.logMethod(this.getClass(), new Object[] { receiver, filter, broadcastPermission, scheduler });
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LogFlow.logMethod(this.getClass(), new Object[] { receiver });
        super.unregisterReceiver(receiver);
    }
}
