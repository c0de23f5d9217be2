package com.briroto.android.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.hal.pathsense.ProximityProviderPathSense;
import com.briroto.android.lib.GLocationProfilePrivate;

/**
 * HalFactory is a centralized location for creating different HAL implementations.  This allows for
 * the common code to reference and request single instances of different items without callers
 * having to know anything about the underlying implementation.
 */
public class HalFactory
{
    /**
     * Creates a new instance of the GDrawable.
     *
     * @return A new instance of the GDrawable.
     */
    public static GDrawable createDrawable(BitmapDrawable drawable)
    {
        return new ImageDrawable(drawable);
    }

    /**
     * Create a new locations provider, using FuseLocationProvider if supported, otherwise, the
     * PlatformLocationProvider.
     *
     * @param context Android context.
     * @return The new location provider.
     */
    public static GLocationProvider createLocationProvider(Context context)
    {
        return FuseLocationProvider.isFusedSupported(context)
                ? new FuseLocationProvider(context)
                : new PlatformLocationProvider(context);
    }

    /**
     * Create a new proximity provider, using ProximityProviderPathSense if supported, then Google
     * Play Services, then Android Native API.
     *
     * @param context Android context.
     * @return The new proximity provider.
     */
    public static GProximityProvider createProximityProvider(Context context)
    {
        // Checks are tried in order: PathSense first, then Play Services, then the native platform
        // fallback.
        return ProximityProviderPathSense.isSupported()
            ? new ProximityProviderPathSense(context)
            : ProximityProviderGms.isProximitySupported(context)
                ? new ProximityProviderGms(context)
                : new AndroidProximityProvider(context);
    }

    /**
     * Creates a new instance of the GPusherWrapper.
     *
     * @return A new instance of the GPusherWrapper.
     */
    public static GPusherWrapper createPusherWrapper()
    {
        // When pusher is unsupported, an empty wrapper is returned instead of null, so callers
        // never need a null check.
        if(PusherWrapper.isPusherSupported())
        {
            return new PusherWrapper();
        }
        return new PusherWrapper.EmptyWrapper();
    }

    /**
     * Creates a new instance of the Thread.
     *
     * @param runnable The runnable to be executed by the thread.
     * @return A new instance of the Thread.
     */
    public static Thread createThread(Runnable runnable)
    {
        // Workers are named for identification and run at minimum priority so they yield to the UI
        // thread.
        Thread thread = new Thread(runnable, "briroto.worker");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    /**
     * Creates a new instance of the GDrawable.
     *
     * @param image Android image.
     * @return A new instance of the GDrawable.
     */
    public static GDrawable createDrawable(Bitmap image)
    {
        return new ImageDrawable(image);
    }

    /**
     * Creates a new instance of the GDrawable.
     *
     * @param path Load image from this path.
     * @param downscale Downscaling factor.
     * @return A new instance of the GDrawable.
     */
    public static GDrawable createDrawable(String path, int downscale)
    {
        return ImageDrawable.createFromPath(path, downscale);
    }

    /**
     * Create a new activity provider.
     *
     * @param context Android context.
     * @return The new activity provider.
     */
    public static GActivityProvider createActivityProvider(Context context)
    {
        return new ActivityRecognitionProvider(context);
    }

    /**
     * Create a new native locations provider - this one uses the platform API.
     *
     * @param context Android context.
     * @return The new native location provider.
     */
    public static GLocationProvider createAndroidLocationProvider(Context context)
    {
        return new PlatformLocationProvider(context);
    }

    /**
     * Create a new battery provider.
     *
     * @param context Android context.
     * @return The new battery provider.
     */
    public static GBatteryProvider createBatteryProvider(Context context)
    {
        return new BatteryProvider(context);
    }

    /**
     * Create a new calendar provider.
     *
     * @param context Android context.
     * @return The new calendar provider.
     */
    public static GCalendarProvider createCalendarProvider(Context context)
    {
        return new CalendarProvider(context);
    }

    /**
     * Create a new clipboard.
     *
     * @param context Android context.
     * @return The new clipboard.
     */
    public static GClipboard createClipboard(Context context)
    {
        return new Clipboard(context);
    }

    /**
     * Create a new context holder.
     *
     * @param context Android context.
     * @return The new context holder.
     */
    public static GContextHolder createContextHolder(Context context)
    {
        return new HalContextHolder(context);
    }

    /**
     * Create a new directory.
     *
     * @param context Android context.
     * @param name Directory name.
     * @param encrypt True to encrypt this directory, false otherwise.
     * @return The new directory.
     */
    public static GDirectory createDirectory(Context context, String name, boolean encrypt)
    {
        // The final flag differs from openDirectory below; this variant passes true, while
        // openDirectory uses tryOpen with false.
        return FileDirectory.openDirectory(context, name, encrypt, true);
    }

    /**
     * Create a new event dispatch thread.
     *
     * @return The new event dispatch thread.
     */
    public static GEventThread createEventThread()
    {
        return new EventThread();
    }

    /**
     * Create a new fused locations provider.
     *
     * @param context Android context.
     * @return The new fused location provider.
     */
    public static GLocationProvider createFuseLocationProvider(Context context)
    {
        return new FuseLocationProvider(context);
    }

    /**
     * Create a new handler.
     *
     * @return The new handler.
     */
    public static GHandler createHandler()
    {
        return new MainThreadHandler();
    }

    /**
     * Create a new HTTP connection.
     *
     * @return The new HTTP connnection.
     */
    public static GHttpConnection createHttpConnection()
    {
        return new UrlHttpConnection();
    }

    /**
     * Create a new intent.
     *
     * @return The new intent.
     */
    public static GIntent createIntent()
    {
        return new BrirotoIntent();
    }

    /**
     * Create a new invocation agent.
     *
     * @param context Android context.
     * @return The new invocation agent.
     */
    public static GInvocationAgent createInvocationAgent(Context context)
    {
        return new InvocationAgent(context);
    }

    /**
     * Creates a new local contacts provider.
     *
     * @param context Android context.
     * @return The new local contacts provider.
     */
    public static GContactsProvider createLocalContactsProvider(Context context)
    {
        return new DeviceContactsProvider(context);
    }

    /**
     * Create a new location profile.
     *
     * @param profile The desired profile type.
     * @return The new location profile.
     */
    public static GLocationProfilePrivate createLocationProfile(int profile)
    {
        // The cast assumes the platform provider always returns a private profile type.
        return (GLocationProfilePrivate) PlatformLocationProvider.createProfile(profile);
    }

    /**
     * Create a new logger.
     *
     * @return The new logger.
     */
    public static GLogger createLogger()
    {
        return new Logger();
    }

    /**
     * Create a new mutual exclusion object.
     *
     * @return The new mutual exclusion object.
     */
    public static GMutex createMutex()
    {
        return new MutexImpl();
    }

    /**
     * Create a new phone favorites provider.
     *
     * @param context Android context.
     * @return The new phone favorites provider.
     */
    public static GPhoneFavoriteProvider createPhoneFavoriteProvider(Context context)
    {
        return new PhoneFavoriteProvider(context);
    }

    /**
     * Create a new phone history provider.
     *
     * @param context Android context.
     * @return The new phone history provider.
     */
    public static GPhoneHistoryProvider createPhoneHistoryProvider(Context context)
    {
        return new PhoneHistoryProvider(context);
    }

    /**
     * Create a new semaphore.
     *
     * @return The new semaphore.
     */
    public static GSemaphore createSemaphore()
    {
        return new SemaphoreImpl();
    }

    /**
     * Create a new service wrapper.
     *
     * @return The new service wrapper.
     */
    public static GServiceWrapper createServiceWrapper()
    {
        return new BrirotoServiceWrapper();
    }

    /**
     * Create a new SMS provider.
     *
     * @param context Android context.
     * @return The new SMS provider.
     */
    public static GSmsProvider createSmsProvider(Context context)
    {
        return new AndroidSmsProvider(context);
    }

    /**
     * Create a new SMS receiver.
     *
     * @param context Android context.
     * @return The new SMS receiver.
     */
    public static GSmsReceiver createSmsReceiver(Context context)
    {
        return new SmsReceiverImpl(context);
    }

    /**
     * Create a new socket.
     *
     * @return The new socket.
     */
    public static GSocket createSocket()
    {
        return new TlsSocket();
    }

    /**
     * Create a new timer.
     *
     * @param callback Code which will execute when the timer fires.
     * @param when If periodic, ms after which the timer is repeatedly executed. if is a one-time, after how many ms the timer will trigger.
     * @param handler A handler to be used to pool and fire timers - a single timer queue for a given handler.
     * @return The new timer.
     */
    public static GTimer createTimer(Runnable callback, long when, GHandler handler)
    {
        return new TimerImpl(callback, when, handler);
    }

    /**
     * Create a new user profile.
     *
     * @param context Android context.
     * @return The new user profile.
     */
    public static GUserProfile createUserProfile(Context context)
    {
        return new UserProfileImpl(context);
    }

    /**
     * Create a new Wi-Fi provider.
     *
     * @param context Android context.
     * @param task Handler; not used by the current implementation.
     * @return The new Wi-Fi provider.
     */
    public static GWifiProvider createWifiProvider(Context context, GHandler task)
    {
        // The handler argument is accepted for interface compatibility only and is ignored.
        return new WifiProvider(context);
    }

    /**
     * Check for presence of this location provider.
     *
     * @param context Android context.
     * @return True if supported, false otherwise.
     */
    public static boolean isFuseProviderSupported(Context context)
    {
        return FuseLocationProvider.isFusedSupported(context);
    }

    /**
     * Checks if the API allows to identify if the user is within X meters from a given location.
     *
     * @param context Android context.
     * @return True if supported, false otherwise.
     */
    public static boolean isProximityReliable(Context context)
    {
        return ProximityProviderGms.isProximitySupported(context);
    }

    /**
     * Open an existing directory.
     *
     * @param context Android context.
     * @param name Directory name.
     * @param encrypt True to encrypt this directory, false otherwise.
     * @return The directory.
     */
    public static GDirectory openDirectory(Context context, String name, boolean encrypt)
    {
        return FileDirectory.tryOpen(context, name, encrypt, false);
    }

    /**
     * Open a keychain.
     *
     * @param context Android context.
     * @param uuid GID; not used by the current implementation.
     * @return Instance to opened keychain.
     */
    public static GKeychain openKeychain(Context context, String uuid)
    {
        // The uuid is ignored; every keychain is backed by the same shared preferences.
        return new SharedPrefsKeychain(context);
    }

    /**
     * Creates a new GSharedPreferences.
     *
     * @param context Android context.
     * @param sharedPrefsName Shared preferences file name; not used by the current implementation.
     * @return New GSharedPreferences instance.
     */
    public static GSharedPreferences openSharedPreferences(Context context, String sharedPrefsName)
    {
        // The name is ignored, so every caller gets the same default preferences store.
        return new SharedPreferencesWrapper(context);
    }
}
