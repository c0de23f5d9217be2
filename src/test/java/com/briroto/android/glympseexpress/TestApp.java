package com.briroto.android.glympseexpress;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GBrirotoPrivate;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        // Granted on the shadow application only, so the permissions take effect before any
        // activity asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The consent dialog on screen (found by its title), or null if none is showing. */
    public static AlertDialog consentDialog()
    {
        // The title comes from resources, so the match follows any change to the string.
        String title = RuntimeEnvironment.getApplication().getString(R.string.consent_title);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // Dismissed dialogs stay in getShownDialogs, so only one still showing counts.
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
        // Throws NullPointerException if no consent dialog is showing. idle() then runs the work
        // the click posted.
        consentDialog().getButton(button).performClick();
        idle();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, where the SDK's replies from the stand-in server arrive and its
     * timers run, until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        // Deadline of 20000 ms of wall time. The condition is checked first, so one that already
        // holds returns without idling.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); )
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out waiting for the stand-in server's replies");
            }
            // Each turn advances the looper clock 100 ms, so SDK timers fire much sooner than in
            // wall time. The sleep leaves real time for the server's replies to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts ActivityMain with the permissions granted, accepts the consent and waits until the
     * account is signed in at the stand-in server and the first history sync is done.
     */
    public static ActivityMain startSynced()
    {
        grantPermissions();
        // Permissions are granted before the activity is built, so checks made during creation
        // already see them.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The consent dialog appears during setup(); accepting it starts sign-in.
        acceptConsent();
        waitFor(() -> App.instance().getBrirotoManager().isSyncedWithServer());
        return activity;
    }

    /** The busy dialog on screen, or null if none is showing. */
    public static ProgressDialog busyDialog(ActivityMain activity)
    {
        // The tag is the class's toString(), "class " plus the full name. It must match the tag
        // the dialog is shown under.
        DialogFragment busy = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(DialogBusy.class.toString());
        // Null when no busy fragment exists. A fragment without its dialog also gives null.
        return (null == busy) ? null : (ProgressDialog) busy.getDialog();
    }

    /** The user taps the recipient of this name and confirms the share dialog. */
    public static void share(ActivityMain activity, String recipient)
    {
        DynamicGridView recipients = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        for (int ii = 0; ii < recipients.getCount(); ii++)
        {
            // Every cell with this text is clicked, not only the first. With no match, no share
            // fragment exists and the click below throws.
            if (recipient.equals(((Cell) recipients.getItemAtPosition(ii)).getText()))
            {
                // No view is passed; the position and id are both the index.
                recipients.performItemClick(null, ii, ii);
            }
        }
        idle();
        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(DialogShare.class.toString());
        ((AlertDialog) share.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The response of a GET of this path under the stand-in server's /v2/, asked with the access
     * token of the app's account, for what the server holds.
     */
    public static JSONObject fromServer(String path)
    {
        GBrirotoPrivate briroto = (GBrirotoPrivate) App.instance().getBrirotoManager().getBriroto();
        // The path is relative to the server root. The token is the one the SDK's server post
        // holds at this moment.
        return askServer("GET", "v2/" + path, briroto.getServerPost().getAccessToken(), null);
    }

    /** The response of a request to the stand-in server, with this token (or none) and body (or none). */
    public static JSONObject askServer(String method, String path, String token, String body)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://127.0.0.1:8080/" + path).openConnection();
            connection.setRequestMethod(method);
            if (null != token)
            {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (null != body)
            {
                // Output must be enabled before writing, and the body is sent before the reply is
                // read.
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For a 4xx or 5xx status getInputStream throws, so an error reply fails the test.
            try (InputStream in = connection.getInputStream())
            {
                // Only the "response" member is returned. A reply without it, such as a failure,
                // throws and fails the test.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response");
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Registers an app whose activity answers the intent, as the package manager would list it. */
    public static void handles(Intent intent, String packageName, String label)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // A made-up activity name; the entry is only listed, never started.
        info.activityInfo.name = packageName + ".Activity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // The label is returned as it stands, with no resource lookup.
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
