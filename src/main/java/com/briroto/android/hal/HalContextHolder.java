/*
 * Holds the Android Context and resource gateway for the library, and also publishes a static
 * shared context for code that has no holder. That code reads it through getSharedContext or
 * rememberContext. Creating a holder stores its context, overwrites the shared one, and calls init
 * on the Play services helper and on ProximityProviderPathSense. The verify methods check the
 * app's manifest through PackageManager and throw BrirotoException for a missing permission or
 * service. The static has and query helpers carry out those checks.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.pathsense.ProximityProviderPathSense;

import java.util.List;

class HalContextHolder implements GContextHolder {
    private static Context sharedContext = null;
    private Context context;
    private GResourceGateway resourceGateway;

    public HalContextHolder(Context context) {
        // Save the context.
        this.context = context;

        // NotificationResourceGateway is the default gateway until setResourceGateway replaces it.
        this.resourceGateway = new NotificationResourceGateway();

        // This overwrites the shared context on every construction, unlike rememberContext, so the
        // most recently created holder's context wins.
        sharedContext = context;

        // Initialize common libraries at this point.
        GooglePlayServicesUtil.init();

        // Initialize alternate proximity providers.
        ProximityProviderPathSense.init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GResourceGateway getResourceGateway() {
        return resourceGateway;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContext( final Context ctx ) {
        // A null argument is ignored, so the previous context stays. The static shared context is
        // not updated here.
        if (null == ctx) {
            return;
        }

        this.context = ctx;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResourceGateway( final GResourceGateway gateway ) {
        if (null == gateway) {
            return;
        }

        this.resourceGateway = gateway;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verifyFullConfiguration( final GBriroto briroto ) {
        // Throws BrirotoException when the permission is absent instead of returning a result.
        requirePermission(android.Manifest.permission.INTERNET);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verifyLiteConfiguration( final GBriroto briroto ) {
        // Throws BrirotoException unless BrirotoService resolves as a service declared in this
        // app's own package.
        requireService(BrirotoService.class);
    }

    private void requirePermission(String permissionName) {
        if (!hasPermission(context, permissionName)) {
            throw new BrirotoException("Missing required manifest permission: " + permissionName);
        }
    }

    private void requireService(Class<?> type) {
        if (!hasService(context, type)) {
            throw new BrirotoException("Missing required manifest service: " + type.getName());
        }
    }

    private void requireReceiver(String intentName, String componentName) {
        if (!hasReceiver(context, intentName, componentName)) {
            throw new BrirotoException("Missing required manifest receiver: " +
                    componentName + " for intent " + intentName);
        }
    }

    public static Context getSharedContext() {
        return sharedContext;
    }

    /**
     * Returns a non-null argument as is, storing it only if no shared context exists yet. With
     * null it returns the shared context, which is itself null before any holder or earlier call
     * has set one.
     */
    public static Context rememberContext( Context ctx ) {
        if (ctx != null) {
            if (null == sharedContext) {
                sharedContext = ctx;
            }

            return ctx;
        }

        return sharedContext;
    }

    public static boolean hasPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        // The permission is checked for this app's own package name.
        return PackageManager.PERMISSION_GRANTED ==
                packageManager.checkPermission(permission, context.getPackageName());
    }

    public static boolean hasService(Context context, Class<?> type) {
        if (null == type) {
            return false;
        }

        // An explicit intent naming the class, limited to this package, resolves only to this
        // app's matching service declaration.
        Intent intent = new Intent(context, type);
        intent.setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> list = packageManager.queryIntentServices(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    public static List<ResolveInfo> queryReceivers(Context context, String intentName) {
        // This builds an intent carrying only the action name and no data. Flags 0 applies no
        // extra filtering to the receiver query.
        Intent intent = new Intent(intentName, null);
        intent.setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();

        return packageManager.queryBroadcastReceivers(intent, 0);
    }

    public static boolean hasReceivers(Context context, String intentName) {
        List<ResolveInfo> list = queryReceivers(context, intentName);
        // Both a null list and an empty list count as having no receivers.
        return null != list && 0 != list.size();
    }

    public static boolean hasReceiver(Context context, String intentName, String componentName) {
        List<ResolveInfo> list = queryReceivers(context, intentName);

        if (null != list) {
            for (ResolveInfo info : list) {
                // The match compares the receiver's class name exactly with componentName,
                // skipping entries that lack activity info or a name.
                if (null != info.activityInfo &&
                        null != info.activityInfo.name &&
                        info.activityInfo.name.equals(componentName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
