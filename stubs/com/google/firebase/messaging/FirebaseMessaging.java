// Stand-in for com.google.firebase.messaging.FirebaseMessaging, written for this project (no
// registry serves Firebase). Only the members the project calls, plus deliver, which
// plays the push server's part; not the vendor's code.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

/**
 * Push messaging of one FirebaseApp (get it with app.get(FirebaseMessaging.class)). There is no
 * push server: the device token is a random UUID made on first use and kept in the app's shared
 * preferences, one per FirebaseApp name; and a message reaches the app only when something (a
 * test, or the app's own start-up) hands it to deliver(), which gives it to the registered
 * FirebaseMessagingService as the system would on a phone.
 */
public class FirebaseMessaging
{
    private static final String PREFS = "firebase_messaging_standin";
    private static final String TOKEN_KEY = "token.";

    private final FirebaseApp _app;

    /** Made by FirebaseApp.get(FirebaseMessaging.class). */
    public FirebaseMessaging(FirebaseApp app)
    {
        _app = app;
    }

    /** This app's device token, already complete: the same one every time, also after a restart. */
    public Task<String> getToken()
    {
        Context context = _app.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = TOKEN_KEY + _app.getName();
        synchronized (FirebaseMessaging.class)
        {
            String token = prefs.getString(key, null);
            if (token == null)
            {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).commit();
            }
            // This task is already complete, whereas Firebase's getToken usually completes later,
            // so callers should still listen to or wait on the task.
            return Tasks.forResult(token);
        }
    }

    /**
     * Hands message to a new instance of the registered FirebaseMessagingService, on the calling
     * thread, and returns when its onMessageReceived has returned. Returns false, delivering
     * nothing, when no service is registered.
     */
    public boolean deliver(RemoteMessage message)
    {
        Context context = _app.getApplicationContext();
        Class<? extends FirebaseMessagingService> type = findServiceClass(context);
        if (type == null)
        {
            return false;
        }
        FirebaseMessagingService service;
        try
        {
            service = type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot make " + type.getName(), e);
        }
        service.handle(context, message);
        return true;
    }

    private static Class<? extends FirebaseMessagingService> findServiceClass(Context context)
    {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found != null)
        {
            for (ResolveInfo info : found)
            {
                if (info.serviceInfo == null)
                {
                    continue;
                }
                try
                {
                    Class<?> type = Class.forName(info.serviceInfo.name, true, context.getClassLoader());
                    if (FirebaseMessagingService.class.isAssignableFrom(type))
                    {
                        return type.asSubclass(FirebaseMessagingService.class);
                    }
                }
                catch (ClassNotFoundException ignored)
                {
                }
            }
        }
        return null;
    }
}
