/*
 * Registers the app for Firebase Cloud Messaging push and forwards incoming Briroto messages to
 * the SDK. register() works only when BrirotoService._briroto is set, and runs its setup on the
 * Briroto thread pool. It reuses the default FirebaseApp when that app's sender ID matches the
 * Briroto one; otherwise it builds a named app from manifest metadata and fixed options. It then
 * requests a token, which arrives asynchronously at FCM.handleNewToken. onMessageReceived filters
 * by sender through BrirotoFCM and passes matching messages on with the service itself as the
 * context.
 */
package com.briroto.android.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.briroto.android.hal.FCM;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.BrirotoThreadPool;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMListenerService extends FirebaseMessagingService
{
    /**
     * Name of the dedicated FirebaseApp; initializeApp and the later getInstance must use the same
     * name or the lookup fails.
     */
    private static final String APP_NAME = "brirotoPush";
    /**
     * Manifest meta-data key whose value becomes the Firebase application ID.
     */
    private static final String APPLICATION_ID_KEY = "briroto_fcm_application_id";

    /**
     * Returns null when the package can't be resolved, when there is no meta-data bundle, or when
     * the key is absent; register treats null as "skip Firebase setup".
     */
    private static String readApplicationId(@NonNull Context context)
    {
        String result = null;

        try
        {
            PackageManager manager = context.getPackageManager();
            // GET_META_DATA is needed here, since applicationInfo.metaData is only filled when
            // this flag is passed.
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = applicationInfo.metaData;
            if (metadata != null)
            {
                result = metadata.getString(APPLICATION_ID_KEY);
            }
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        return result;
    }

    /**
     * Does nothing when no Briroto instance exists yet, so it must be called after the SDK is
     * running; the token is delivered later, not returned.
     */
    public static void register()
    {
        if (null != BrirotoService._briroto)
        {
            BrirotoThreadPool.instance().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // The context comes from the running instance's context holder, read when the
                    // pooled task runs.
                    Context context = BrirotoService._briroto.getContextHolder().getContext();
                    FirebaseApp firebaseApp = null;
                    try
                    {
                        // getInstance() throws when no default app was initialized; the exception
                        // is swallowed, so firebaseApp stays null and the dedicated-app path below
                        // is taken.
                        firebaseApp = FirebaseApp.getInstance();
                    }
                    catch (Exception ignored)
                    {
                    }

                    /**
                     * Reuse the default FirebaseApp only if it was initialized with the Briroto sender ID.
                     * If there isn't an existing app or it has a different sender ID, initialize a
                     * dedicated Firebase app for Briroto push.
                     */
                    if (firebaseApp == null ||
                        firebaseApp.getOptions() == null ||
                        !Helpers.safeEquals("YOUR_GCM_SENDER_ID", firebaseApp.getOptions().getGcmSenderId()))
                    {
                        String applicationId = readApplicationId(context);
                        if (null == applicationId)
                        {
                            // Without an application ID no options can be built, so no token is
                            // requested at all.
                            return;
                        }

                        FirebaseOptions.Builder firebaseOptionsBuilder = new FirebaseOptions.Builder();
                        firebaseOptionsBuilder.setApplicationId(applicationId);
                        firebaseOptionsBuilder.setGcmSenderId("YOUR_GCM_SENDER_ID");
                        firebaseOptionsBuilder.setProjectId("YOUR_FIREBASE_PROJECT_ID");
                        firebaseOptionsBuilder.setApiKey("YOUR_FIREBASE_API_KEY");

                        try
                        {
                            // initializeApp throws if an app with this name already exists, for
                            // example on a repeated register(); ignoring that lets the getInstance
                            // below return the existing app.
                            FirebaseApp.initializeApp(context, firebaseOptionsBuilder.build(), APP_NAME);
                        }
                        catch (Throwable ignored)
                        {
                        }

                        firebaseApp = FirebaseApp.getInstance(APP_NAME);
                    }

                    try
                    {
                        // getToken is asynchronous; the listener runs later with either the token
                        // or the failure.
                        firebaseApp.get(FirebaseMessaging.class)
                                .getToken()
                                .addOnCompleteListener(
                                        new OnCompleteListener<String>()
                                        {
                                            @Override
                                            public void onComplete(@NonNull Task<String> task)
                                            {
                                                if (task.isSuccessful())
                                                {
                                                    FCM.handleNewToken(task.getResult());
                                                }
                                                else
                                                {
                                                    // A failed token query is only logged (level 5), so
                                                    // FCM.handleNewToken is called only with a
                                                    // successful result.
                                                    Debug.log(5, task.getException().getMessage());
                                                }
                                            }
                                        }
                                );
                    }
                    catch (Throwable ignored)
                    {
                        // Catches failures while obtaining the messaging component or starting the
                        // query, as opposed to failures reported through the task.
                        Debug.log(4, "Querying Firebase Token failed");
                    }
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Messages whose sender differs from the Briroto sender ID are dropped by this service
        // without any handling.
        if (BrirotoFCM.isBrirotoMessage(message))
        {
            BrirotoFCM.handleMessage(this, message);
        }
    }
}
