package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

/**
 * Push registration through Firebase Cloud Messaging. The Firebase side lives in the optional push
 * package and is reached by reflection, so apps without it still run (with no FCM push).
 */
public class FCM
{
    private static final String LISTENER_SERVICE_CLASS = "com.briroto.android.push.FCMListenerService";

    private FCM()
    {
    }

    /**
     * Asks Firebase for the device token; it arrives later through handleNewToken.
     */
    public static void register()
    {
        try
        {
            // Looking the class up by name keeps the push package optional; any failure, a missing
            // class included, ends in the warning.
            Class<?> service = Class.forName(LISTENER_SERVICE_CLASS);
            service.getMethod("register").invoke(null);
        }
        catch (Throwable t)
        {
            Debug.log(Debug.WARNING, "[FCM.register] Firebase push is not available: " + t);
        }
    }

    /**
     * Registers a new FCM token with the running library; dropped when none runs, since the next
     * start registers again.
     */
    public static void handleNewToken(String token)
    {
        // Null or empty tokens are ignored.
        if (Helpers.isEmpty(token))
        {
            return;
        }
        // The token is not kept, so nothing registers it until the next start.
        if (null == BrirotoService._briroto)
        {
            Debug.log(Debug.NOTICE, "[FCM.handleNewToken] No running instance for the token");
            return;
        }
        BrirotoService._briroto.registerDeviceToken("google", token);
    }
}
