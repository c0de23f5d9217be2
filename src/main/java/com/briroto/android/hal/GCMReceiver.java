package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.GNotificationCenter;
import com.briroto.android.lib.LibFactory;

/**
 * Handles C2DM/GCM registration replies and push messages. Pushes from any other sender are
 * ignored.
 */
public class GCMReceiver extends BroadcastReceiver {
  /**
   * Retry limit after a failed registration. performRetry stops scheduling once retryCount reaches
   * this value.
   */
  public static final int PUSH_TOKEN_REGISTRATION_RETRIES = 4;
  static long retryDelayMs = 3000;
  static int retryCount = 0;

  public static final String RECEIVER_ACTION = "com.google.android.c2dm.intent.RECEIVE";
  public static final String RECEIVER_CLASS = "com.briroto.android.hal.GCMReceiver";
  private static Handler _handler = null;

  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  /**
   * Register for PUSH if we have a briroto object and a receiver
   */
  public static void register() {
    try {
      // Requires 2.2+
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
        if (BrirotoService._briroto != null) {
          Context context = BrirotoService._briroto.getContextHolder().getContext();
          // Registers only when this receiver is declared and no token is stored yet for the
          // current push type.
          if (ContextUtils.hasReceiver(context, RECEIVER_ACTION, RECEIVER_CLASS) &&
              ((GConfigPrivate)BrirotoService._briroto.getConfig()).getRegistrationToken(Platform.getPushType()) == null) {
            // The Handler binds to the looper of the thread calling register. performRetry posts
            // through it, so it must be set before a registration reply arrives.
            if (_handler == null) {
              _handler = new Handler();
            }
            registerForPush(context);
          }
        }
      }
    }
    catch (Throwable t) {
    }
  }

  /**
   * When receiving a registration intent from Google or personal push notification
   * directed to receiver
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
      // Requires 2.2+ to receive this intent
      handleRegistration(context, intent);
    }
    else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
      try {
        String from = intent.getStringExtra("from");
        // Only messages from the configured sender are processed.
        if (SENDER_ID.equals(from)) {
          String payload = intent.getStringExtra("payload");
          if (!Helpers.isEmpty(payload)) {
            // If there's a briroto object to respond, send there
            if (BrirotoService._briroto == null) {
              GNotificationCenter center = LibFactory.createNotificationCenter(context, null);
              center.addListener(new NotificationListener(context));
              center.handle(payload);
            } else {
              BrirotoService._briroto.handleRemoteNotification(payload);
            }
          }
        }
      } catch (Throwable t) {
        Debug.ex(t, false);
      }
    }
  }

  /**
   * Registers an app for PUSH with C2DM, which will then be responsible for
   * provisioning a device token which will be associated with the app
   *
   * @param context A reference to the application's context
   */
  private static void registerForPush(Context context) {
    try {
      Debug.log(1, "[GCMReceiver::reristerForPUSH] Registering for PUSH...");
      Intent i = new Intent("com.google.android.c2dm.intent.REGISTER");
      // The PendingIntent identifies this app to the registration service. On Android M and later
      // it is made immutable.
      i.putExtra("app", PendingIntent.getBroadcast(context, 0,
          new Intent().setPackage(context.getPackageName()),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
      i.putExtra("sender", SENDER_ID);
      context.startService(i);
    }
    catch (Throwable t) {
    }
  }

  /**
   * Handles the actions necessary when a response intent to a requested device token
   * registration returns. Currently this performs error checking, and pushes the
   * registration token to the server.
   *
   * @param context A reference to the context for the application
   * @param intent  The registration response intent
   */
  private void handleRegistration(Context context, Intent intent) {
    try {
      Debug.log(1, "[GCMReceiver::handleRegistration] Processing registration intent...");
      // Need a briroto object to be able to send off to server
      if (BrirotoService._briroto != null) {
        // Will receive an error in the extra information if something went wrong
        String error = intent.getStringExtra("error");
        // Any error value triggers a retry, whatever its content.
        if (error != null) {
          Debug.log(1, "[GCMReceiver::handleRegistration] Generic registration error encountered");
          performRetry();
        } else {
          String registrationId = intent.getStringExtra("registration_id");
          if (Helpers.isEmpty(registrationId)) {
            Debug.log(1, "[GCMReceiver::handleRegistration] Registration ID was not found");
            // No registration id was provided!
            performRetry();
          } else {
            // Everything good! Send the registration ID up to the api
            BrirotoService._briroto.registerDeviceToken(registrationId);
          }
        }
      }
    } catch (Throwable t) {
    }
  }

  private void performRetry() {
    // Each retry runs retryDelayMs (3000 ms) after the failure, until retryCount reaches the
    // limit.
    if (retryCount < PUSH_TOKEN_REGISTRATION_RETRIES) {
      _handler.postDelayed(new RetryRunnable(this), retryDelayMs);
    }
  }
}
