package com.briroto.android.glympseexpress;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.briroto.android.hal.BrirotoService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The application the tests run under, with the start-up steps they share: granting the
 * permissions, answering the consent dialog and running the main looper.
 */
public class TestApp extends App
{
    /**
     * The SDK keeps its Briroto object in a static of BrirotoService for the life of the process;
     * each test stands for a new process, so the one an earlier test left is dropped before the
     * app starts its own.
     */
    @Override
    public void onCreate()
    {
        BrirotoService._briroto = null;
        super.onCreate();
    }

    /**
     * Granted as the user would: Dexter answers at once for granted permissions, and a request
     * left open (its activity never starts here) would make it drop every later check.
     */
    public static void grantPermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The consent dialog on screen (found by its title), or null if none is showing. */
    public static AlertDialog consentDialog()
    {
        String title = RuntimeEnvironment.getApplication().getString(R.string.consent_title);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
            {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The user accepts the consent dialog. */
    public static void acceptConsent()
    {
        answerConsent(AlertDialog.BUTTON_POSITIVE);
    }

    /** The user clicks this button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the consent dialog. */
    public static void answerConsent(int button)
    {
        consentDialog().getButton(button).performClick();
        idle();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers an app whose activity answers the intent, as the package manager would list it. */
    public static void handles(Intent intent, String packageName, String label)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Activity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
