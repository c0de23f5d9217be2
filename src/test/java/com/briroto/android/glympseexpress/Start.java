package com.briroto.android.glympseexpress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the program in its host, Robolectric, as a device launches it: the stand-in server, then
 * the manifest's Application and the activity of the launcher intent, whose main looper runs long
 * enough for sign-in and the first sync. Then prints what the screen shows (the texts of the
 * visible views and of any dialog open) and stops both. Run by: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    /**
     * Wall-clock time the main looper is driven before the screen is read. Sign-in and the first
     * sync must finish inside it, or the printout shows an earlier screen.
     */
    private static final long RUN_MS = 10000;

    public static void main(String[] args)
    {
        JUnitCore core = new JUnitCore();
        // Added before run() so the listener sees the run start and finish.
        core.addListener(new ServerProcess());
        Result result = core.run(Start.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure, so the exec step fails the build.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package without a launcher activity gives a null intent and fails here. A launcher
        // class that is not an Activity fails in asSubclass.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        for (long end = System.currentTimeMillis() + RUN_MS; System.currentTimeMillis() < end; )
        {
            // Each turn moves the looper clock 100 ms, so looper time runs ahead of wall time. The
            // sleep lets other threads deliver their replies to the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // getShownDialogs also keeps dialogs that were dismissed.
            if (dialog.isShowing())
            {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view)
    {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown())
        {
            return;
        }
        // Views with empty text are left out of the printout.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++)
            {
                print(((ViewGroup) view).getChildAt(ii));
            }
        }
    }
}
