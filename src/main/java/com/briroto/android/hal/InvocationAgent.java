package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Carries out SDK intents, such as launching, broadcasting and install checks, through the Android
 * context; every failure is reported as false.
 */
public class InvocationAgent implements GInvocationAgent
{
    // Compatibility flag indicating the new intent should include package names that are currently stopped.
    public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;

    /**
     * Checks if an intent of a specific type is available.
     *
     * @param context The context of the application package.
     * @param action The desired intent.
     * @return True if the intent is available, false otherwise.
     */
    public static boolean isIntentAvailable(Context context, String action)
    {
        // Create the intent.
        final Intent intent = new Intent(action);

        // Check if any activities support the intent.
        return context
            .getPackageManager()
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .size() > 0;
    }

    // Context used for calling various package apis.
    private Context context;

    /**
     * The context must be able to start activities; a non-activity context may need
     * FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws and the result is false.
     */
    public InvocationAgent(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean install(GIntent source)
    {
        try
        {
            // Opens a store search for the package name; it fails, and returns false, when no app
            // handles market URIs.
            Uri uri = Uri.parse("market://search?q=" + source.getPackage());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    @Override
    public boolean isInstalled(GIntent source)
    {
        try
        {
            String packageName = source.getPackage();
            if(!Helpers.isEmpty(packageName))
            {
                // getPackageInfo throws when the package is absent, which lands in the catch and
                // yields false.
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            }

            // When no package is named, the intent data is treated as an action and resolved
            // against activities that take the default category.
            String action = source.getData();
            if(!Helpers.isEmpty(action))
            {
                return isIntentAvailable(context, action);
            }
        }
        catch(Throwable t)
        {
        }

        return false;
    }

    @Override
    public boolean sendBroadcast(GIntent source)
    {
        try
        {
            Intent intent = ((BrirotoIntent) source).toIntent();
            // The flag value matches Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so receivers in apps
            // that have not yet been launched still get the broadcast.
            intent.setFlags(intent.getFlags() | FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    @Override
    public boolean startActivity(GIntent source)
    {
        try
        {
            BrirotoIntent intent = ((BrirotoIntent) source);
            context.startActivity(intent.toIntent());
            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }
}
