package com.briroto.android.hal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.R;
import com.briroto.android.kit.send.BrirotoHolder;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lite.GBrirotoLite;

import java.util.UUID;

/**
 * Launches the send wizard activity. The objects it needs travel through BrirotoHolder under a
 * random key, and only that key goes into the intent.
 */
public class ControlsFactory {

  /**
   * Integer flag for specifying for launching the intro activity within the invitation
   * wizard
   */
  public static final int INTENT_MODE_INTRO = 1;
  /**
   * Integer flag for specifying for launching the ticket creation activity within the
   * invitation wizard
   */
  public static final int INTENT_MODE_SEND = 2;
  /**
   * Integer flag for specifying for launching the ticket modification activity within the
   * invitation wizard
   */
  public static final int INTENT_MODE_MODIFY = 3;
  /**
   * Integer flag for launching the about information from the briroto app
   */
  public static final int INTENT_MODE_ABOUT = 4;

  /**
   * Pointer definitions for exposed briroto ui kit that is launched by default
   */
  public static final String PACKAGE_WIZARDS = "com.briroto.android.kit.send";
  public static final String CLASS_WIZARD = ".BrirotoSendWizard";
  public static final String INTENT_EXTRA_MODE = "mode";
  public static final String INTENT_EXTRA_FLAGS = "flags";
  public static final String INTENT_EXTRA_KEY = "key";

  /**
   * Launches the invitation creation wizard. The user sequence specifies whether to start
   * on the introduction screen or not.
   *
   * @param briroto  An reference to the base briroto object
   * @param template An optional base template to use as a starting point for the created
   *                 invite
   * @param modify   If true, the wizard starts on the introduction screen, otherwise on
   *                 the ticket creation screen
   * @param flags    Integer flag which defines settings for the particular invitation
   *                 creation wizard
   * @param listener Listener notified by the wizard
   * @return true
   */
  public static boolean showSendWizard(GBrirotoPrivate briroto, GTicket template, boolean modify, int flags, GUiControlListener listener)
  {
    // Save references to these objects so other activities can access them
    String key = UUID.randomUUID().toString();
    // A fresh UUID for each launch keeps wizards that run at the same time from overwriting each
    // other's entries.
    BrirotoHolder.instance().setBriroto(key, briroto);
    BrirotoHolder.instance().setTicket(key, template);
    BrirotoHolder.instance().setControlListener(key, new UiControlListenerAdapter(listener, key));

    // Fire intent to launch wizard
    int mode = modify ? INTENT_MODE_INTRO : INTENT_MODE_SEND;
    startWizard(briroto, mode, flags, key);

    // Always true, so callers cannot detect a failed launch from the return value.
    return true;
  }

  /**
   * Launches the invitation modification wizard.
   *
   * @param briroto      An reference to the base briroto object
   * @param ticket       A reference to the ticket that is being modified
   * @param flags        Integer flag which defines settings for the particular invitation
   *                     creation wizard
   * @param listener     Listener notified by the wizard
   * @return true
   */
  public static boolean showModifyWizard(GBrirotoPrivate briroto, GTicket ticket, int flags, GUiControlListener listener)
  {
    // Save references to these objects so other activities can access them
    String key = UUID.randomUUID().toString();
    BrirotoHolder.instance().setBriroto(key, briroto);
    BrirotoHolder.instance().setTicket(key, ticket);
    BrirotoHolder.instance().setControlListener(key, new UiControlListenerAdapter(listener, key));

    // Fire intent to launch wizard
    startWizard(briroto, INTENT_MODE_MODIFY, flags, key);

    return true;
  }

  /**
   * Shows the about information in the briroto app.
   *
   * @param brirotoLite An reference to the briroto lite object
   * @param briroto     The complete briroto object
   * @return true
   */
  public static boolean showAbout(GBrirotoLite brirotoLite, GBrirotoPrivate briroto) {
    // Save references to these objects so other activities can access them
    String key = UUID.randomUUID().toString();
    BrirotoHolder.instance().setBrirotoLite(key, brirotoLite);
    BrirotoHolder.instance().setBriroto(key, briroto);
    // The about screen has no caller listener, but the adapter still receives the key so it can
    // find its entries.
    BrirotoHolder.instance().setControlListener(key, new UiControlListenerAdapter(null, key));

    // Fire intent to launch wizard
    startWizard(briroto, INTENT_MODE_ABOUT, 0, key);

    return true;
  }

  /**
   * Shows a toast telling the user that requests are being rate limited
   */
  public static void showToastRateLimited() {
    // When no context is available the toast is skipped silently.
    Context context = ContextUtils.getContext(null);
    if (context != null) {
      Toast.makeText(context, context.getResources().getString(R.string.rate_limited), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Fire off an intent to launch the appropriate activity to support the specified
   * wizard mode.
   *
   * @param mode  See constants list
   * @param flags Wizard settings passed through to the activity
   * @param key   Key under which the shared objects were stored in BrirotoHolder
   */
  private static void startWizard(GBrirotoPrivate briroto, int mode, int flags, String key) {
    // Open the selected wizard
    Context context = briroto.getContextHolder().getContext();
    Intent intent = new Intent();
    // The class is under the kit package name but resolved inside this app's own package. The
    // wizard activity must therefore be declared in this app's manifest.
    intent.setComponent(new ComponentName(context.getPackageName(),
      PACKAGE_WIZARDS + CLASS_WIZARD));
    // Limiting the intent to this package keeps it from resolving to another app.
    intent.setPackage(context.getPackageName());
    intent.putExtra(INTENT_EXTRA_MODE, mode);
    intent.putExtra(INTENT_EXTRA_FLAGS, flags);
    intent.putExtra(INTENT_EXTRA_KEY, key);
    // Required because the context may not be an activity. Without it, startActivity from a
    // non-activity context fails.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

}
