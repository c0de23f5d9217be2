/*
 * Holds the library's fixed configuration: version numbers, intervals and timeouts (mostly in
 * milliseconds), retry counts, size and count limits, and compile-time switches. It also has
 * static methods that return URL fragments and report whether network requests may be aborted.
 * Callers read the fields directly. Apart from BUILD_NAME, which is not final and can be
 * reassigned at run time, every field is a constant, so no mutable state is shared through this
 * class.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

public class StaticConfig
{
    /*
     * Version constants
     */

    public static final int  CLIENT_API_MAJOR                       = 2;
    public static final int  CLIENT_API_MINOR                       = 108;
    public static final int  CLIENT_API_STATUS                      = 0;
    public static final int  CLIENT_API_ITER                        = 0;
    public static final int  CLIENT_API_BUGFIX                      = 0;

    public static final int  CLIENT_API_BUILD                       = 258;

    /**
     * Not final, unlike the constants around it, so code elsewhere can assign a different build
     * name at run time.
     */
    public static String     BUILD_NAME                             = "api";

    public static final long PRIVACY_POLICY_VERSION_CODE            = 1;
    public static final long TERMS_AND_CONDITIONS_VERSION_CODE      = 1;

    /**
     * Static configuration options/macros.
     */

    public static final int  POST_RATE_PERIOD                       = 120 * 1000;
    public static final int  INITIAL_POST_RATE                      = 60 * 60 * 1000;
    public static final int  HIGH_GET_RATE                          =  5 * 1000;
    public static final int  IDLE_GET_RATE                          = 60 * 60 * 1000;
    public static final int  GROUP_UPDATES_GET_RATE                 = 60 * 1000;

    /**
     * Compile-time switches: since they are static final booleans, changing one needs a rebuild.
     */
    public static final boolean API_KEY_ACCURACY_PLUGGED_HIGH       = true;
    public static final boolean API_KEY_ACCURACY_STATIONARY_LOW     = false;
    public static final boolean API_KEY_POST_RATE_PLUGGED_HIGH      = true;
    public static final boolean API_KEY_POST_RATE_STATIONARY_LOW    = false;
    public static final boolean API_KEY_INVITE_POLL_PUSH_ENABLED    = true;

    /**
     * The long suffix on the last factor is what keeps these values correct: 30 * 24 * 60 * 60 is
     * 2,592,000 in int arithmetic, and multiplying by 1000L promotes it to long, giving
     * 2,592,000,000, which is larger than Integer.MAX_VALUE.
     */
    public static final long HISTORY_LOOKBACK_DEFAULT               = 30 * 24 * 60 * 60 * 1000L; // 30 days:  30 d * 24 h/d * 60 m/h * 60 s/m * 1000 ms/s
    public static final long HISTORY_RECENTLY_SENT                  = 4 * 60 * 60 * 1000L; // 4 hours:  4 h * 60 m/h * 60 s/m * 1000 ms/s

    /**
     * Int milliseconds: 60,000 (one minute), 14,400,000 (240 minutes, four hours) and 10,000 (ten
     * seconds), all well inside the int range.
     */
    public static final int MAX_SHORT_TICKET_DURATION = 60 * 1000;
    public static final int MAX_TICKET_DURATION = 240 * 60 * 1000;
    public static final int MIN_TICKET_DURATION = 10 * 1000;

    public static final long INVITE_LIFETIME                        = 48 * 60 * 60 * 1000L;
    public static final long MAX_PENDING_TRACK                      = 48 * 60 * 60 * 1000L;
    /**
     * 24 * 60 * 60 * 1000L * 7L is 604,800,000 ms (seven days); the standard trim length is
     * 600,000 ms (ten minutes).
     */
    public static final long EXTENDED_TRACK_TRIM_LENGTH             = 24 * 60 * 60 * 1000L * 7L;
    public static final long STANDARD_TRACK_TRIM_LENGTH             = 10 * 60 * 1000L;

    public static final long CALENDAR_REFRESH_INTERVAL              = 10 * 60 * 1000L;
    /**
     * 57,600,000 ms (16 hours) for the snapshot duration and 3,600,000 ms (one hour) for the
     * lookback.
     */
    public static final long CALENDAR_SNAPSHOT_DURATION             = 16 * 60 * 60 * 1000L;
    public static final long CALENDAR_SNAPSHOT_LOOKBACK             = 1 * 60 * 60 * 1000L;

    public static final long IMAGE_CACHE_CLEANUP_INTERVAL           = 30 * 24 * 60 * 60 * 1000L; // 1 month: 30 d * 24 h/d * 60 m/h * 60 s/m * 1000 ms/s

    public static final long PLATFORM_WATCHDOG_INTERVAL             = 30 * 1000L;
    public static final long PLATFORM_DEACTIVATE_DELAY              = 2 * 1000L; // 2 sec
    public static final long ETA_UPDATE_INTERVAL                    = 60 * 1000L; // 1 min
    public static final long MIN_ETA_UPDATE_INTERVAL               = 30 * 1000L; // 30 secs

    /**
     * A count of errors, not a duration, even though it is declared long.
     */
    public static final long NETWORK_ERRORS_BEFORE_STATE_CHANGE    = 3;

    public static final long PERMISSION_CHECK_INTERVAL              = 15 * 1000L;

    public static final long ACTIVITY_UPDATE_INTERVAL               = 30 * 1000L;

    public static final int  SMS_SENT_TIMEOUT_THRESHOLD             = 10 * 1000;

    /**
     * 28,000 ms, the same value as HTTP_MAX_OS_CONNECT_TIMEOUT below.
     */
    public static final int  HTTP_OS_READ_TIMEOUT                   = 28 * 1000;

    /**
     * Seven days: 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms.
     */
    public static final long PUSH_TOKEN_EXPIRATION_TIME             = 7 * 24 * 60 * 60 * 1000L;

    public static final boolean TICKET_CANCELLATION_TIMER           = false;
    public static final int  TICKET_CANCELLATION_TIMEOUT            = 60 * 1000; // 1 min

    public static final boolean DEBUG_VIEW_ENABLED                  = true;

    public static final int  DEBUG_LOG_LEVEL                        = 7;

    public static final int  FILE_LOG_LEVEL                         = 7;

    public static final long LOG_UPLOAD_FREQUENCY                   = 0;

    public static final long LAST_UPLOAD_TIME                       = 0L;

    /**
     * 1 * 1024 * 1024 is 1,048,576 bytes.
     */
    public static final int  MAX_LOGSIZE_WITHOUT_WIFI               = 1 * 1024 * 1024;                      // 1 MB

    public static final int  TICKET_EXPIRATION_TO_COMPLETION        = 2 * 60 * 1000; // 2 mins
    public static final long TICKET_EXPIRATION_TIMER_BUFFER         = 250;

    public static final int HTTP_MAX_OS_CONNECT_TIMEOUT             = 28 * 1000;

    public static final int HTTP_TIMEOUT_BUFFER                     = 2000;

    /**
     * Retry counts differ by request kind: 5 for image downloads, 12 for image uploads, 4 for the
     * status check and 1 for diagnostics uploads.
     */
    public static final int  HTTP_IMAGE_DOWNLOAD_RETRIES            = 5;

    public static final int  HTTP_IMAGE_UPLOAD_RETRIES              = 12;

    public static final int  HTTP_API_STATUS_RETRIES                = 4;

    public static final int HTTP_UPLOAD_DIAGNOSTICS_RETRIES         = 1;

    public static final int MAX_DIAGNOSTICS_TICKETS_PER_BATCH       = 32;

    public static final int MAX_DIAGNOSTICS_EVENTS_PER_TICKET       = 32;

    /**
     * Each string method below passes its literal through Helpers.staticString instead of exposing
     * it as a field, so callers receive whatever that helper returns.
     */
    public static String API_STATUS_URL_PATH()
    {
        return Helpers.staticString("ping");
    }

    public static String SNAPSHOT_BASE_URL()
    {
        return Helpers.staticString("snapshot.tracker.example");
    }

    public static String BASE_URL_SUFFIX()
    {
        return Helpers.staticString("/v2/");
    }

    public static String HTTP()
    {
        return Helpers.staticString("http://");
    }

    public static String HTTPS()
    {
        return Helpers.staticString("https://");
    }

    public static String LOG_URL()
    {
        return Helpers.staticString("https://upload.tracker.example/");
    }

    /**
     * True whenever the reported OS name is not exactly "android"; the comparison is
     * case-sensitive, so any other spelling also yields true.
     */
    public static boolean canAbortNetworkRequest()
    {
        return !Platform.getOsName().equals("android");
    }

    /**
     * Optimization constants.
     */

    public static final int MAX_AVATAR_SIZE                         = 320; // Max pixel dimension of uploaded avatar photos.
    public static final int AVATAR_COMPRESSION_QUALITY              = 80; // Image compression quality for avatar photos (valid: 1 - 100).

    public static final int MAX_NICKNAME_LENGTH                     = 64;

    public static final int LOCATIONS_CHUNK_SIZE                    = 610;

    public static final int BATCH_MAXIMUM_ENDPOINTS                 = 16; // Maximum number of batched Api commands
    public static final int BATTERY_LEVEL_DELTA                     = 2; // Sends post update when battery lvl is delta % less than last post

    public static final int MEMORY_IMAGE_CACHE_SIZE_THRESHOLD       = 120; //Maximum number of images to keep in memory

    public static final int ETA_DISTANCE_FILTER                     = 150; // distance filter for location updates to trigger eta updates

    public static final int CARD_POLL_RATE                          = 10 * 1000;
    public static final int PICKUP_POLL_RATE                        = 15 * 1000;

    public static final int CARD_GOLDEN_RATIO                       = 3;

    /**
     * Math.round on a double returns a long: 1.0 * 24.0 * 60.0 * 60.0 * 1000.0 rounds to
     * 86,400,000 ms (one day), and computing it in double means no int overflow.
     */
    public static final long CARD_INITIAL_ACTIVITY_LOOKBACK         = Math.round(1.0 * 24.0 * 60.0 * 60.0 * 1000.0); // how far back to fetch activity on initial load (ms)

    public static final long CARD_INITIAL_ACTIVITY_LIMIT            = 128; // the number of events to be loaded initially
    public static final int CARD_ACTIVITY_MAX_EVENTS                = 256;

    /**
     * Both radii are in meters: 60 for the geofence and 1,000 for its filter.
     */
    public static final int XOA_DEFAULT_GEOFENCE_RADIUS             = 60; //meters

    public static final int XOA_DEFAULT_GEOFENCE_FILTER_RADIUS = 1000; //meters

    public static final int CONTACTS_MAX_MERGE_SPAN = 16;

    public static final int PLACE_SEARCH_DISTANCE_FILTER = 240; // minimum distance for location updates to trigger new place searches

    public static final int PLACE_SEARCH_CACHE_CLEANUP = 16; // cleanup threshold for number of elements in place search cache

    /**
     * The cache starts at 10 entries, and the cleanup threshold is 16 entries.
     */
    public static final int PLACE_SEARCH_CACHE_SIZE = 10; // initial cache size for place searches

    public static final int MAX_RECENT_CACHE_SIZE = 128;

    public static final int MAX_DISK_IMAGE_CACHE_SIZE = 100;

    public static final int MAX_MEMORY_IMAGE_CACHE_SIZE = 80;
}
