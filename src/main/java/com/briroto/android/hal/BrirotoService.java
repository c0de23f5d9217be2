/*
 * Runs as a started, unbound service that keeps the notification provider alive and turns
 * notification taps back into core actions. The static getters build intents aimed at this
 * service, and each intent's action string is a JSON object. onStartCommand passes each intent to
 * onStart, which creates the notification provider if needed. handleBrirotoAction then parses that
 * JSON to expire a ticket, clear a notification, resend a remembered ticket, or relay a card or
 * chat message as a package-local broadcast. State lives in static fields, so onCreate must set
 * _service before any intent getter runs.
 */
package com.briroto.android.hal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBatteryManagerPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.ui.GNotificationProvider;
import com.briroto.android.ui.NotificationProvider;

import java.util.HashMap;
import java.util.Map;

public class BrirotoService extends Service
{
    public static final String NOTIFICATION_ACTION     = "com.briroto.android.NOTIFICATION";
    /**
     * Broadcast actions the service emits after handling a card or chat message tap; receivers get
     * MESSAGE_ID, and for chat also ROOM_ID.
     */
    public static final String CARD_MESSAGE_ACTION     = "com.briroto.android.CARD_MESSAGE";
    public static final String CHAT_MESSAGE_ACTION     = "com.briroto.android.CHAT_MESSAGE";

    // intent action broadcasted on startup
    public static final String INTENT_STARTED = "com.briroto.android.hal.service.STARTED";

    /**
     * Process-wide switches written and read only through the static accessors below; they are
     * plain statics, so a value set before the service starts still applies when it does.
     */
    private static boolean ongoingNotificationsEnabled = true;
    private static boolean xoaNotificationsEnabled = true;
    private static boolean timeSynchronizationEnabled = false;
    private static boolean brirotoNotificationsEnabled = true;

    /**
     * Set in onCreate and nulled in onDestroy; the intent getters pass it as the Intent's context,
     * and initializeNotifications builds no provider while it is null.
     */
    public static BrirotoService _service;
    /**
     * Core object shared with the rest of the library; every handler checks it for null, and
     * onCreate treats null with no future expiry as nothing to track.
     */
    public static GBrirotoPrivate _briroto;
    /**
     * Created on first use and keyed by ticket code, so a request intent only has to carry the
     * code.
     */
    private static Map<String, GTicketPrivate> pendingTickets;
    private static GNotificationProvider notificationProvider;

    private static void rememberPendingTicket(GTicketPrivate gtp)
    {
        // TODO: Add clean-up logic to get rid of expired tickets?
        if(null == pendingTickets)
        {
            pendingTickets = new HashMap<String, GTicketPrivate>();
        }
        // A second ticket with the same code replaces the first one.
        pendingTickets.put(gtp.getCode(), gtp);
    }

    /**
     * Reads the stored latest expiry time with the current time as default, so a missing key gives
     * false; e.g. now 1000 and stored 61000 gives true, while stored 1000 gives false.
     */
    public static boolean anyActiveGlympses(Context context)
    {
        GSharedPreferences prefs = HalFactory.openSharedPreferences(context, null);
        long timeNow = Concurrent.getTime();
        return prefs.getLong("latest_expire_time_v2", timeNow) > timeNow;
    }

    private void handleBrirotoAction(Intent intent)
    {
        // Determine what action, if any, to handle.
        String data = intent.getAction();

        // Only intents whose action string starts with this JSON prefix, as the getters below
        // produce, go further; any other action, including a null one, is ignored.
        if(Helpers.isEmpty(data) || !data.startsWith("{\"BRIROTO_ACTION"))
        {
            return;
        }

        // An action that starts with the prefix but is not valid JSON yields null here and is
        // dropped.
        GPrimitive prim = JsonSerializer.toPrimitive(data);
        if(null == prim)
        {
            return;
        }

        String actionId = prim.getString("BRIROTO_ACTION");
        String ticketId = prim.getString("tid");

        // A missing "nid" key reads as 0; request intents carry no nid at all. It stays a long: the
        // notification provider reads the id of the notification event as a Long.
        long nid = prim.getLong("nid");
        if(Helpers.isEmpty(actionId))
        {
            return;
        }

        Debug.log(3, "[BRIROTO_ACTION] type: " + actionId + ", ticket: " + ticketId + ", notification: " + nid);

        // Matching ignores case, so EXPIRE and expire both take this branch.
        if(actionId.equalsIgnoreCase("expire"))
        {
            // Make sure we found a ticket and just expire it.
            if(!Helpers.isEmpty(ticketId) && _briroto != null)
            {
                GHistoryManager hm = _briroto.getHistoryManager();
                if(null != hm)
                {
                    hm.findTicketByTicketId(ticketId).modify(0, null, null);
                }

                // dispatch notification event
                _briroto.eventsOccurred(_briroto, 131074, 32, nid);
            }
        }
        else if(actionId.equalsIgnoreCase("clear"))
        {
            // dispatch notification event
            if(_briroto != null)
            {
                _briroto.eventsOccurred(_briroto, 131074, 32, nid);
            }
        }
        else if(actionId.equalsIgnoreCase("request_response"))
        {
            Bundle extras = intent.getExtras();
            if(null == extras)
            {
                return;
            }

            String requestId = extras.getString("PENDING_REQUEST");
            // The key comes from the PENDING_REQUEST extra set by getServiceRequestIntent, which
            // stored the ticket under that same code; an unknown code gives null and nothing is
            // sent.
            GTicketPrivate gtp = pendingTickets.get(requestId);
            if(gtp != null && _briroto != null)
            {
                _briroto.sendTicket(gtp);
            }
        }
        else if(actionId.equalsIgnoreCase("card_message"))
        {
            Bundle extras = intent.getExtras();
            if(null == extras)
            {
                return;
            }

            // dispatch notification event
            if(_briroto != null)
            {
                _briroto.eventsOccurred(_briroto, 131074, 32, nid);
            }
            String sessionId = extras.getString("MESSAGE_ID");
            Intent intent2 = new Intent(CARD_MESSAGE_ACTION);
            // Restricting the broadcast to this package keeps the message id from reaching
            // receivers in other apps.
            intent2.setPackage(this.getPackageName());
            intent2.putExtra("MESSAGE_ID", sessionId);
            sendBroadcast(intent2);
        }
        else if(actionId.equalsIgnoreCase("chat_message"))
        {
            Bundle extras = intent.getExtras();
            if(null == extras)
            {
                return;
            }

            // dispatch notification event
            if(_briroto != null)
            {
                _briroto.eventsOccurred(_briroto, 131074, 32, nid);
            }
            String sessionId = extras.getString("MESSAGE_ID");
            String roomId = extras.getString("ROOM_ID");
            Intent intent2 = new Intent(CHAT_MESSAGE_ACTION);
            intent2.setPackage(this.getPackageName());
            intent2.putExtra("MESSAGE_ID", sessionId);
            intent2.putExtra("ROOM_ID", roomId);
            sendBroadcast(intent2);
        }
    }

    /**
     * Stops the provider before dropping the reference, so the next initializeNotifications call
     * can build a fresh one.
     */
    private static void clearNotificationProvider()
    {
        if(notificationProvider != null)
        {
            notificationProvider.serviceStopped();
            notificationProvider = null;
        }
    }

    /**
     * Built against the live service instance, so _service must be non-null when this is called.
     * The action carries the JSON the service parses later; for example, nid 7 gives
     * {"BRIROTO_ACTION":"card_message","nid":7}.
     */
    public static Intent getServiceCardMessageIntent(Context context, String messageId, int notificationId)
    {
        Intent intent = new Intent(BrirotoService._service, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("{\"BRIROTO_ACTION\":\"card_message\",\"nid\":" + notificationId + "}");
        intent.putExtra("MESSAGE_ID", messageId);
        return intent;
    }

    /**
     * Same JSON action scheme as the card message intent, with chat_message as the type; e.g. nid
     * 3 gives {"BRIROTO_ACTION":"chat_message","nid":3}. Like that method, it needs a live
     * _service.
     */
    public static Intent getServiceChatMessageIntent(Context context, String messageId, String roomId, int notificationId)
    {
        Intent intent = new Intent(BrirotoService._service, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("{\"BRIROTO_ACTION\":\"chat_message\",\"nid\":" + notificationId + "}");
        intent.putExtra("MESSAGE_ID", messageId);
        intent.putExtra("ROOM_ID", roomId);
        return intent;
    }

    /**
     * Stores the ticket in pendingTickets before returning, so the code carried in PENDING_REQUEST
     * can be resolved when the intent comes back; the action has no nid, which handleBrirotoAction
     * reads as 0.
     */
    public static Intent getServiceRequestIntent(Context context, GTicketPrivate ticket)
    {
        Intent intent = new Intent(BrirotoService._service, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("{\"BRIROTO_ACTION\":\"request_response\"}");
        rememberPendingTicket(ticket);
        intent.putExtra("PENDING_REQUEST", ticket.getCode());
        return intent;
    }

    /**
     * Package-scoped broadcast sent from onCreate when the service decides to keep running.
     */
    public static Intent getStartedIntent(Context context)
    {
        Intent startedIntent = new Intent();
        startedIntent.setPackage(context.getPackageName());
        startedIntent.setAction(INTENT_STARTED);
        return startedIntent;
    }

    /**
     * Runs on every start but builds a provider only while none exists; turning notifications off
     * later leaves an existing provider in place, because the flag is checked only here.
     */
    public static void initializeNotifications()
    {
        if((notificationProvider == null) && (_service != null) && (_briroto != null) && (brirotoNotificationsEnabled))
        {
            notificationProvider = new NotificationProvider();
            notificationProvider.serviceStarted(_service, _briroto);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Debug.log(1, "BrirotoService.onTaskRemoved(" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate()
    {
        Debug.log(1, "BrirotoService.onCreate()");
        super.onCreate();
        // Assigned before anything else so the intent getters and initializeNotifications see a
        // live instance even if the service then stops itself.
        _service = this;

        // The service keeps running if the core object exists or a stored expiry is still ahead of
        // the current time.
        boolean bStopSelf = (_briroto == null) && !anyActiveGlympses(this);
        if(bStopSelf)
        {
            // nothing to track, so stop the service
            Debug.log(3, "[BrirotoService.onCreate] Service stopped itself");
            this.stopSelf();
        }
        else
        {
            this.sendBroadcast(BrirotoService.getStartedIntent(this));
        }
    }

    @Override
    public void onDestroy()
    {
        Debug.log(1, "BrirotoService.onDestroy()");

        // Any failure in the platform teardown is swallowed, so the provider is still stopped and
        // _service still cleared.
        try
        {
            super.onDestroy();
        }
        catch(Throwable t)
        {
        }

        clearNotificationProvider();

        _service = null;
    }

    @Override
    public void onLowMemory()
    {
        Debug.log(5, "BrirotoService.onLowMemory()");

        // Without a core object there is no listener to warn, and the method returns before
        // super.onLowMemory().
        if(_briroto == null)
        {
            return;
        }

        // The cast expects the core's battery manager to be the private implementation; the memory
        // warning is passed on only if a listener is registered.
        GBatteryManagerPrivate batteryManager = (GBatteryManagerPrivate) _briroto.getBatteryManager();

        if(batteryManager != null)
        {
            GBatteryListener batteryListener = batteryManager.getListener();
            if(batteryListener != null)
            {
                batteryListener.memoryWarningReceived();
            }
        }

        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent)
    {
        Debug.log(1, "BrirotoService.onRebind(" + intent + ")");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Debug.log(1, "BrirotoService.onStartCommand(" + intent + ", " + startId + ")");

        // Every Throwable from provider setup or action handling is swallowed, so a bad intent
        // cannot crash the service.
        try
        {
            super.onStart(intent, startId);

            // initialize all notification objects
            initializeNotifications();

            // now handle the action (i.e. user clicked on notification)
            if(intent != null)
            {
                // A sticky restart delivers a null intent, which only refreshes the provider.
                handleBrirotoAction(intent);
            }
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Debug.log(1, "BrirotoService.onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        // The legacy onStart path does all the work; onStartCommand only adds logging and the
        // restart mode.
        onStart(intent, startId);

        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // onStart accepts a null intent.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Debug.log(1, "BrirotoService.onUnbind(" + intent + ")");
        return super.onUnbind(intent);
    }

    /*
     * Enable/disable ongoing notifications while the app is in the foreground
     */
    public static boolean areOngoingNotificationsEnabledInForeground()
    {
        return ongoingNotificationsEnabled;
    }

    public static void enableOngoingNotificationsInForeground(boolean on)
    {
        ongoingNotificationsEnabled = on;
    }

    /*
     * Enable/disable XOA notifications
     */
    public static boolean areXoaNotificationsEnabled()
    {
        return xoaNotificationsEnabled;
    }

    public static void enableXoaNotifications(boolean on)
    {
        xoaNotificationsEnabled = on;
    }

    /*
    * Enable/disable time synchronization
    */
    public static boolean isTimeSynchronizationEnabled()
    {
        return timeSynchronizationEnabled;
    }

    public static void enableTimeSynchronization(boolean enable)
    {
        timeSynchronizationEnabled = enable;
    }

    /*
    * Enable/disable BrirotoNotificationProvider creation
    */
    public static boolean areBrirotoNotificationsEnabled()
    {
        return brirotoNotificationsEnabled;
    }

    /**
     * Takes effect only when initializeNotifications next runs with no provider in place.
     */
    public static void enableBrirotoNotifications(boolean on)
    {
        brirotoNotificationsEnabled = on;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Debug.log(1, "BrirotoService.onBind(" + intent + ")");
        // not a bound service
        return null;
    }
}
