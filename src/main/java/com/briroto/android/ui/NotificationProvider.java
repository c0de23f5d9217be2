/*
 * Posts and maintains the app's Android notifications for a running service. These are an ongoing
 * status notification that also holds the service in the foreground, plus chat, user message,
 * invitation, request, received and arrival notifications. serviceStarted must run first: it
 * stores the service and core object, creates the channels and registers this provider on the core
 * object, its tickets and its managers. serviceStopped undoes those registrations and cancels the
 * tracked notifications. Events reach eventsOccurred, which tests type values and code bits and
 * routes them to show, update or remove helpers. Each inner class builds and posts its
 * notification under an id from the shared counter.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.R;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GResourceGateway;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.Reflection;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GHistoryManagerPrivate;
import com.briroto.android.lib.GLocationManagerPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class NotificationProvider implements GNotificationProvider, GEventListener {
    /**
     * Set by serviceStarted and cleared by serviceStopped; StatusNotification and ChatNotification
     * read it while building content.
     */
    private GBriroto briroto;
    private GResourceGateway resourceGateway;
    /**
     * Fetched lazily by getNotificationManager from the service and then cached.
     */
    private NotificationManager notificationManager = null;
    /**
     * Context for every notification, string and pending intent; it is null before serviceStarted
     * and after serviceStopped, so notifications can only be built between those calls.
     */
    private Service service;

    /**
     * Seed for notification ids: the current epoch seconds masked to the low 30 bits, so the start
     * value is never negative and leaves room for many increments before overflow. For example a
     * seconds value of 0x40000005 masks to 5. Each BaseNotification takes the current value and
     * increments it.
     */
    private int nextNotificationId = 0x3FFFFFFF & (int)(System.currentTimeMillis() / 1000);

    /**
     * At most one instance of each of these notification kinds is tracked; its show or update
     * method decides whether a new one replaces the old one or is skipped.
     */
    private BrirotoReceivedNotification brirotoReceivedNotification;
    private InvitationNotification invitationNotification;
    private RequestNotification requestNotification;
    /**
     * Created lazily by refreshStatus; removeNotification sets it back to null when the status id
     * is removed, so the next refresh builds a new one.
     */
    private StatusNotification statusNotification = null;

    /**
     * One live notification per conversation id; ChatNotification.remove deletes its own entry, so
     * callers that remove many iterate over a copy.
     */
    private Map<String, ChatNotification> chatNotifications = new HashMap<>();

    /**
     * Keyed by notificationId, so removeNotification can find a user message from the id carried
     * in a removal event.
     */
    private Map<Integer, UserMessageNotification> userMessageNotifications = new HashMap<>();

    /**
     * Request codes for PendingIntent factories. Android treats two pending intents as the same
     * only when the request code and the intent both match, so separate codes keep one
     * notification kind's intent from replacing another's.
     */
    static final int statusRequestCode = 0;
    static final int brirotoReceivedRequestCode = 1;
    static final int invitationRequestCode = 2;
    static final int requestReceivedRequestCode = 3;
    static final int spareRequestCode = 4;
    static final int userMessageRequestCode = 6;
    static final int chatRequestCode = 7;

    // -----------------------------------------
    // Programming Methods
    // -----------------------------------------
    private static String defaultChannelId = "briroto_channel";
    /**
     * These ids must stay fixed, because a channel created on a device keeps its user-visible
     * settings under its id.
     */
    private static String messageChannelId = "briroto_message_channel";
    private static String userMessageChannelId = "briroto_user_msg_channel";

    /**
     * Registers three channels on Android O and later. The default channel uses default importance
     * and shows no badge; the chat message and user message channels use high importance; all
     * three get blue lights and the same vibration pattern. Creating a channel whose id already
     * exists does not reset its importance or vibration, so changes here only affect channels that
     * do not yet exist.
     */
    private void createChannels()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager();

            // Reads a string from service, which is why serviceStarted stores the service before
            // calling this.
            CharSequence name = service.getString(R.string.remaining_title_briroto);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(defaultChannelId, name, importance);
            mChannel.enableLights(true);
            mChannel.setDescription("Briroto notification");
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{0, 50, 30, 50, 70, 50, 30, 50});
            mChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(mChannel);

            CharSequence messageName = "Briroto message";
            int messageImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel messageChannel = new NotificationChannel(messageChannelId, messageName, messageImportance);
            messageChannel.enableLights(true);
            messageChannel.setDescription("Briroto message notification");
            messageChannel.setLightColor(Color.BLUE);
            messageChannel.enableVibration(true);
            messageChannel.setVibrationPattern(new long[]{0, 50, 30, 50, 70, 50, 30, 50});

            notificationManager.createNotificationChannel(messageChannel);

            CharSequence userMessageName = "Briroto user messages";
            int userMessageImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel userMessageChannel = new NotificationChannel(userMessageChannelId, userMessageName, userMessageImportance);
            userMessageChannel.enableLights(true);
            userMessageChannel.setDescription("Briroto user message notification");
            userMessageChannel.setLightColor(Color.BLUE);
            userMessageChannel.enableVibration(true);
            userMessageChannel.setVibrationPattern(new long[]{0, 50, 30, 50, 70, 50, 30, 50});

            notificationManager.createNotificationChannel(userMessageChannel);
        }
    }

    /**
     * Called from every notification constructor. If the requested channel is missing, all three
     * channels are recreated, not only the one asked for; below Android O there are no channels
     * and nothing is checked.
     */
    private void ensureChannel(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (getNotificationManager().getNotificationChannel(id) == null) {
            Debug.log(4, "Attempted to use a notification channel before it was created. Creating channels now.");
            createChannels();
        }
    }

    /**
     * Prefers the first activity in this app's package that answers the
     * "com.briroto.android.NOTIFICATION" action, addressed by explicit class name. Without one it
     * falls back to the package's launcher intent, which PackageManager returns as null when the
     * app has no launcher activity.
     */
    private static Intent createLaunchIntent(Context context) {
        ResolveInfo resolveInfo = findFirstActivity(context, "com.briroto.android.NOTIFICATION");
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            Intent intent = new Intent();
            intent.setClassName(activityInfo.applicationInfo.packageName, activityInfo.name);
            return intent;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        return intent;
    }

    private static java.util.List<ResolveInfo> queryActivities(Context context, String category) {
        // The string is passed as the intent action, and restricting to this package keeps other
        // apps' activities out of the result.
        Intent intent = new Intent(category, null);
        intent.setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();
        java.util.List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list;
    }

    private static ResolveInfo findFirstActivity(Context context, String category) {
        java.util.List<ResolveInfo> items = queryActivities(context, category);
        // An empty result gives null, which sends createLaunchIntent to the launcher fallback.
        return (items.size() == 0) ? null : items.get(0);
    }

    /**
     * FLAG_UPDATE_CURRENT reuses one pending intent per request code and launch intent;
     * FLAG_IMMUTABLE stops the receiver from filling in the intent.
     */
    public static PendingIntent createLaunchActivityPendingIntent(Context context, int requestCode) {
        Intent intent = createLaunchIntent(context);
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    public static PendingIntent createPendingServiceIntent(Context context, Intent intent, int requestCode)
    {
        // Cancel any existing pending intent before creating a fresh one.
        PendingIntent pi0 = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling this token also invalidates any copy already attached to a posted
        // notification. An older notification's action with the same request code and a matching
        // intent therefore stops working once a newer one is built.
        pi0.cancel();
        // After the cancel this call yields a fresh token, and that token is the one returned.
        PendingIntent pi1 = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi1;
    }

    /**
     * Copies the optional pickup_id, task_id and type fields into extras of the launch intent.
     * Extras are not part of pending intent matching, so with FLAG_UPDATE_CURRENT and the shared
     * userMessageRequestCode, every user message notification's intent carries the extras of the
     * latest call.
     */
    public static PendingIntent createUserVisiblePendingIntent(Context context, GPrimitive data) {
        Intent intent = createLaunchIntent(context);
        if (data.hasKey("pickup_id")) {
            intent.putExtra("PICKUP_ID", data.getString("pickup_id"));
        }
        if (data.hasKey("task_id")) {
            intent.putExtra("TASK_ID", data.getLong("task_id"));
        }
        if (data.hasKey("type")) {
            intent.putExtra("TYPE", data.getString("type"));
        }
        PendingIntent pi = PendingIntent.getActivity(context, userMessageRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    // -----------------------------------------
    // Business Methods
    // -----------------------------------------
    protected int getLevelDrawable(int percent)
    {
        // Clamps the value to drawable indexes 0 to 9. Values of 9 or more use 9, values below 1
        // use 0, and values in between use their own index; for example 12 gives 9, 4 gives 4 and
        // -3 gives 0. StatusNotification passes either the summed viewing count or 0.
        if (percent >= 9) {
            return resourceGateway.getDrawable(9);
        } else if (percent >= 8) {
            return resourceGateway.getDrawable(8);
        } else if (percent >= 7) {
            return resourceGateway.getDrawable(7);
        } else if (percent >= 6) {
            return resourceGateway.getDrawable(6);
        } else if (percent >= 5) {
            return resourceGateway.getDrawable(5);
        } else if (percent >= 4) {
            return resourceGateway.getDrawable(4);
        } else if (percent >= 3) {
            return resourceGateway.getDrawable(3);
        } else if (percent >= 2) {
            return resourceGateway.getDrawable(2);
        } else if (percent >= 1) {
            return resourceGateway.getDrawable(1);
        } else {
            return resourceGateway.getDrawable(0);
        }
    }

    /**
     * Creates the status notification on first use, so the first refresh both posts it and moves
     * the service into the foreground.
     */
    private void refreshStatus() {
        if (statusNotification == null) {
            statusNotification = new StatusNotification();
        }
        statusNotification.refresh();
    }

    /**
     * Battery and network changes are ignored until some refresh has created the status
     * notification.
     */
    private void onBatteryChanged() {
        if (statusNotification != null) {
            statusNotification.checkBattery();
        }
    }

    private void onNetworkChanged() {
        if (statusNotification != null) {
            statusNotification.checkNetwork();
        }
    }

    /**
     * Only the latest request is shown: the previous notification is cancelled, and the new one
     * posts from its constructor and takes its place.
     */
    private void showRequestReceived(GUserTicket userTicket) {
        if (null != requestNotification) {
            requestNotification.remove();
        }

        requestNotification = new RequestNotification(userTicket);
    }

    private void showBrirotoReceived(GUserTicket userTicket) {
        if (null != brirotoReceivedNotification) {
            brirotoReceivedNotification.remove();
        }

        brirotoReceivedNotification = new BrirotoReceivedNotification(userTicket);
    }

    /**
     * Returns early when local chat notifications are off in the config or the room is unknown.
     * Only the room's last message is added, so each call stands for one new message. The first
     * message for a conversation creates and registers its notification; later messages are
     * appended to it.
     */
    private void updateChatNotification(String conversationId) {
        if (!briroto.getConfig().isLocalChatNotificationsEnabled()) {
            return;
        }
        GChatRoom room = briroto.getChatManager().getChatRoom(conversationId);
        if (room == null) {
            return;
        }
        GArray<GChatMessage> chatMessages = room.getChatMessages();
        GChatMessage message = chatMessages.at(chatMessages.length() - 1);
        ChatNotification chatNotification = chatNotifications.get(conversationId);
        if (chatNotification == null) {
            chatNotification = new ChatNotification(message, conversationId);
            chatNotifications.put(conversationId, chatNotification);
        } else {
            chatNotification.addMessage(message);
        }
    }

    /**
     * Walks the message down to its data value and name field, stopping silently at the first
     * null. Only the name "visible_tray_notification" produces a tray notification; every other
     * name is ignored.
     */
    private void handleUserMessage(GUserMessage message) {
        if (null == message) {
            return;
        }
        GDataRow dataMessage = message.getMessage();
        if (null == dataMessage) {
            return;
        }
        GPrimitive data = dataMessage.getValue();
        if (null == data) {
            return;
        }
        String appActionName = data.getString("name");
        if (null == appActionName) {
            return;
        }

        if (Helpers.safeEquals(appActionName, "visible_tray_notification")) {
            showUserMessage(data);
        }
    }

    private void showUserMessage(GPrimitive data) {
        // The constructor posts the notification, and the map entry lets a later removal event
        // find it by id.
        UserMessageNotification notification = new UserMessageNotification(data);
        userMessageNotifications.put(notification.notificationId, notification);
    }

    /**
     * Works from a count, not from individual invitations. A count above zero shows one
     * notification if none is showing, and zero removes it. A change such as 2 to 3 keeps the
     * existing notification and does not alert again.
     */
    private void updateInvitation(int count) {
        boolean newState = (count > 0);

        if (newState && null == invitationNotification) {
            invitationNotification = new InvitationNotification();
        } else if (!newState && null != invitationNotification) {
            invitationNotification.remove();
            invitationNotification = null;
        }
    }

    private void updateBrirotoReceived(int count) {
        boolean newState = (count > 0);

        // Only removal happens here; these notifications are created by showBrirotoReceived and
        // showRequestReceived.
        if(!newState && null != brirotoReceivedNotification) {
            brirotoReceivedNotification.remove();
            brirotoReceivedNotification = null;
        }
    }

    /**
     * Same rule as updateBrirotoReceived: zero cancels and forgets the request notification, and a
     * positive count changes nothing.
     */
    private void updateRequest(int count) {
        boolean newState = (count > 0);

        if(!newState && null != requestNotification) {
            requestNotification.remove();
            requestNotification = null;
        }
    }

    // actually remove notification
    private void removeNotification(int id)
    {
        // Maps an id to the notification that owns it. User messages are checked first, then the
        // status, invitation, received and request notifications; for those, the field is reset to
        // null so a later show creates a new one. An id that matches none is ignored, and chat
        // notifications are not reached from here.
        Debug.log(1, "Removing Notification");

        UserMessageNotification userMessageNotification = userMessageNotifications.get(id);
        if (null != userMessageNotification) {
            userMessageNotification.remove();
        } else if (null != statusNotification && id == statusNotification.notificationId) {
            statusNotification.remove();
            statusNotification = null;
        } else if (null != invitationNotification && id == invitationNotification.notificationId) {
            invitationNotification.remove();
            invitationNotification = null;
        } else if (null != brirotoReceivedNotification && id == brirotoReceivedNotification.notificationId) {
            brirotoReceivedNotification.remove();
            brirotoReceivedNotification = null;
        } else if (null != requestNotification && id == requestNotification.notificationId) {
            requestNotification.remove();
            requestNotification = null;
        }
    }

    /**
     * Posts an arrival prompt only when the core object and its config exist, the service-level
     * switch for these notifications is on, and the config's expire-on-arrival value is exactly 1.
     * The constructor posts the notification and listens to the ticket itself, so nothing is kept
     * here.
     */
    public void addTicketArrivedEvent(GTicket ticket) {
        if (null == briroto) {
            return;
        }

        GConfig brirotoConfig = briroto.getConfig();
        if (null == brirotoConfig) {
            return;
        }

        if (!BrirotoService.areXoaNotificationsEnabled()) {
            return;
        }

        if (1 != brirotoConfig.getExpireOnArrival()) {
            return;
        }

        long ts = System.currentTimeMillis();
        new ArrivedNotification(ticket, ts);
    }

    // -----------------------------------------
    // Event Handlers
    // -----------------------------------------
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object obj)
    {
        // Within each type the bit tests form an else-if chain, so only the first matching bit in
        // the listed order is handled. For example, a type 1 code with both 0x20 and 0x80
        // refreshes the status and skips the chat clearing. obj is cast according to the branch: a
        // GTicket, a conversation id String, a GUserMessage, a GUserTicket or a Long.
        if (1 == type) {
            if (0 != (0x80000 & code)) {
                GTicket ticket = (GTicket)obj;
                addTicketArrivedEvent(ticket);
            } else if (0 != (0x8000 & code)) {
                GTicket ticket = (GTicket)obj;
                // Listening to the ticket lets its own type 4 events reach the refresh branch
                // below. Refreshing waits until history is synced and the ticket is active.
                ticket.addListener(this);
                GHistoryManager historyManager = briroto.getHistoryManager();
                if (historyManager.isSynced() && ticket.isActive()) {
                    refreshStatus();
                }
            } else if (0 != (0x10000 & code)) {
                GTicket ticket = (GTicket)obj;
                // Pairs with the addListener above, so a removed ticket stops sending events here.
                ticket.removeListener(this);
                refreshStatus();
            } else if (0 != (0x20 & code)) {
                refreshStatus();
            } else if (0 != (0x1000000 & code)) {
                refreshStatus();
            } else if (0 != (0x80 & code)) {
                // clear all notifications for chat messages
                for (ChatNotification chatNotification : new ArrayList<>(chatNotifications.values())) {
                    // The loop runs over a copy because remove deletes the entry from
                    // chatNotifications.
                    chatNotification.remove();
                }
            }
        } else if (4 == type) {
            if (0 != (0x1 & code)) {
                refreshStatus();
            } else if (0 != (0x10 & code)) {
                refreshStatus();
            } else if (0 != (0x2 & code)) {
                refreshStatus();
            } else if (0 != (0x4000 & code)) {
                refreshStatus();
            }
        } else if (31 == type) {
            if (0 != (0x10 & code)) {
                updateChatNotification((String) obj);
            }
        } else if (5 == type) {
            if (0 != (0x3 & code)) {
                onNetworkChanged();
            }
        } else if (6 == type) {
            onBatteryChanged();
        } else if (8 == type) {
            if (0 != (0x200 & code)) {
                // Unlike refreshStatus, this branch does not create the status notification when
                // it is absent.
                if (statusNotification != null) {
                    statusNotification.refresh();
                }
            }
        } else if (65538 == type) {
            if (0 != (0x1000 & code)) {
                handleUserMessage((GUserMessage)obj);
            }
        } else if (131074 == type) {
            // The two chains for this type are independent, so one code can trigger a branch in
            // each. The first chain casts obj to GUserTicket and the second casts it to Long.
            if (0 != (0x40 & code)) {
                showRequestReceived((GUserTicket)obj);
            } else if (0 != (0x80 & code)) {
                showBrirotoReceived((GUserTicket)obj);
            }

            if (0 != (0x1 & code)) {
                updateBrirotoReceived(((Long)obj).intValue());
            } else if (0 != (0x2 & code)) {
                updateInvitation(((Long)obj).intValue());
            } else if (0 != (0x4 & code)) {
                updateRequest(((Long)obj).intValue());
            } else if (0 != (0x20 & code)) {
                // In this branch the Long is a notification id, not a count.
                removeNotification(((Long)obj).intValue());
            }
        }
    }

    /**
     * Requires service to be set for the first lookup; the cached manager is kept even after
     * serviceStopped.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    // -----------------------------------------
    // Service Handlers
    // -----------------------------------------
    @Override
    public void serviceStarted(Service service, GBriroto briroto) {
        // Order matters: service and briroto are stored before createChannels and before any
        // notification is built, because both read them.
        this.service = service;
        this.briroto = briroto;

        // The cast assumes the GBriroto passed in also implements GBrirotoPrivate.
        resourceGateway = ((GBrirotoPrivate)briroto).getContextHolder().getResourceGateway();

        // Creating the channels up front means notification constructors normally find their
        // channel already present in ensureChannel.
        createChannels();

        // Listens to the core object, then to each ticket already in history, then to each manager
        // that exists. Tickets added later are subscribed through the type 1 event in
        // eventsOccurred.
        this.briroto.addListener(this);
        GHistoryManager manager = this.briroto.getHistoryManager();
        if (manager != null) {
            for (GTicket ticket : manager.getTickets()) {
                ticket.addListener(this);
            }
        }
        GEventSink chatManager = this.briroto.getChatManager();
        if (chatManager != null) {
            chatManager.addListener(this);
        }
        GEventSink networkManager = this.briroto.getNetworkManager();
        if (networkManager != null) {
            networkManager.addListener(this);
        }
        GEventSink batteryManager = this.briroto.getBatteryManager();
        if (batteryManager != null) {
            batteryManager.addListener(this);
        }
        GEventSink locationManager = this.briroto.getLocationManager();
        if (locationManager != null) {
            locationManager.addListener(this);
        }
    }

    /**
     * Undoes serviceStarted. It stops the countdown, unregisters from the managers, tickets and
     * core object, then cancels the tracked notifications and finally drops the service.
     */
    @Override
    public void serviceStopped() {
        if (statusNotification != null) {
            // Cancelled first so that a timer tick cannot post the status notification again after
            // it is removed below.
            statusNotification.cancelCountdown();
        }

        // Remove listeners.
        if (null != briroto) {
            GEventSink chatManager = briroto.getChatManager();
            if (chatManager != null) {
                chatManager.removeListener(this);
            }
            GEventSink networkManager = briroto.getNetworkManager();
            if (networkManager != null) {
                networkManager.removeListener(this);
            }
            GEventSink batteryManager = briroto.getBatteryManager();
            if (batteryManager != null) {
                batteryManager.removeListener(this);
            }
            GEventSink locationManager = briroto.getLocationManager();
            if (locationManager != null) {
                locationManager.removeListener(this);
            }
            GHistoryManager manager = briroto.getHistoryManager();
            if (manager != null) {
                for (GTicket ticket : manager.getTickets()) {
                    ticket.removeListener(this);
                }
            }

            // briroto is cleared before the notifications are removed below; none of those removal
            // steps read briroto.
            briroto.removeListener(this);
            briroto = null;
        }

        // Clear all notifications
        updateBrirotoReceived(0);
        // With a count of zero these three methods cancel and forget whatever they track.
        updateInvitation(0);
        updateRequest(0);
        if (null != statusNotification) {
            // Going through removeNotification also resets statusNotification to null.
            removeNotification(statusNotification.notificationId);
        }

        // Each loop runs over a copy because ChatNotification.remove edits the map it came from.
        for (ChatNotification chatNotification : new ArrayList<>(chatNotifications.values())) {
            chatNotification.remove();
        }

        for (UserMessageNotification userMessageNotification : new ArrayList<>(userMessageNotifications.values())) {
            userMessageNotification.remove();
        }

        // Cleared last, after all the removals, since getNotificationManager falls back to the
        // service when nothing is cached.
        service = null;
    }

    // -----------------------------------------
    // Inner Classes
    // -----------------------------------------
    private class BaseNotification extends NotificationCompat {
        /**
         * Field initializers run before the constructor body, so each instance takes the next id
         * from the shared counter as soon as it is created, even if a subclass then returns early
         * without posting. The same id is used to post and to cancel.
         */
        protected final int notificationId = nextNotificationId++;
        protected final Builder builder;

        public BaseNotification() {
            // getChannelId is called here before subclass fields are set, so overrides must not
            // depend on instance state; the overrides shown return static channel ids.
            ensureChannel(getChannelId());
            builder = new Builder(service, getChannelId());
        }

        protected String getChannelId()
        {
            return defaultChannelId;
        }

        protected void setText(String msg) {
            builder.setContentText(msg);
        }

        protected void setTitle(String title) {
            builder.setContentTitle(title);
        }

        /**
         * Only cancels the posted notification; subclasses with extra state override this.
         */
        public void remove() {
            getNotificationManager().cancel(notificationId);
        }
    }

    private class TickerNotification extends BaseNotification {
        /**
         * Builds and posts a simple auto-cancelling alert whose title is the ticker text and whose
         * tap opens the launch activity under the given request code. Exceptions are logged and
         * swallowed, so a failed post leaves the object in place with nothing shown.
         */
        private TickerNotification(String ticker, String text, int code) {
            super();

            try {
                builder.setTicker(ticker)
                       .setSmallIcon(resourceGateway.getDrawable(12))
                       .setWhen(System.currentTimeMillis())
                       .setAutoCancel(true)
                       .setOnlyAlertOnce(true)
                       .setDefaults(Notification.DEFAULT_LIGHTS)
                       .setVibrate(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 })
                       .setContentIntent(createLaunchActivityPendingIntent(service, code));
                builder.setCategory(CATEGORY_MESSAGE);
                setTitle(ticker);
                setText(text);
                getNotificationManager().notify(notificationId, builder.build());
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }
        }
    }

    private class ArrivedNotification extends BaseNotification implements GEventListener {
        /**
         * Returns without posting or listening when the ticket has no id. Tapping sends an expire
         * action to BrirotoService and dismissing sends a clear action; both actions are JSON text
         * carrying the ticket id and this notification's id.
         */
        private ArrivedNotification(GTicket ticket, long ts) {
            super();

            try {
                String id = ticket.getId();
                if (Helpers.isEmpty(id)) {
                    return;
                }

                ticket.addListener(this);

                String ticker = (String) service.getText(R.string.arrived_at_destination);

                builder.setTicker(ticker)
                        .setSmallIcon(resourceGateway.getDrawable(10))
                        .setWhen(ts)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 });

                Intent intentExpire = new Intent(service, BrirotoService.class);
                // For example, ticket id "abc" and notification id 42 give
                // {"BRIROTO_ACTION":"expire","tid":"abc","nid":42}. Because the action text
                // differs per ticket and per notification, the two intents sharing
                // spareRequestCode match neither each other nor those of other arrival prompts.
                intentExpire.setAction("{\"BRIROTO_ACTION\":\"expire\",\"tid\":\"" + id + "\",\"nid\":" + notificationId + "}");
                PendingIntent piExpire = createPendingServiceIntent(service, intentExpire, spareRequestCode);
                builder.setContentIntent(piExpire);

                Intent intentClear = new Intent(service, BrirotoService.class);
                intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"tid\":\"" + id + "\",\"nid\":" + notificationId + "}");
                PendingIntent piClear = createPendingServiceIntent(service, intentClear, spareRequestCode);
                builder.setDeleteIntent(piClear);

                setTitle(ticker);
                setText(service.getString(R.string.click_to_expire));

                builder.setCategory(CATEGORY_EVENT);

                getNotificationManager().notify(notificationId, builder.build());
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }
        }

        /**
         * When its ticket reports type 4 with bit 0x2, this prompt stops listening and cancels
         * itself. Any failure, such as obj not being a GTicket, is swallowed.
         */
        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object obj)
        {
            if (4 == type) {
                if (0 != (0x2 & code)) {
                    try {
                        GTicket ticket = (GTicket)obj;
                        ticket.removeListener(this);
                        remove();
                    } catch (Throwable t) {
                        // Do nothing.
                    }
                }
            }
        }
    }

    /**
     * An invitation alert is a TickerNotification with fixed strings and its own request code,
     * posted on construction.
     */
    private class InvitationNotification extends TickerNotification {
        private InvitationNotification() {
            super(service.getString(R.string.group_invitation_was_received), service.getString(R.string.click_to_view), invitationRequestCode);
        }
    }

    /**
     * Titled with the sender's nickname and posted at once; setLocalOnly keeps it from bridging to
     * connected devices.
     */
    private class BrirotoReceivedNotification extends BaseNotification {
        private BrirotoReceivedNotification(GUserTicket userTicket) {
            super();

            builder.setContentTitle(userTicket.getUser().getNickname())
                   .setContentText(service.getString(R.string.briroto_was_received))
                   .setLocalOnly(true)
                   .setAutoCancel(true)
                   .setContentIntent(createLaunchActivityPendingIntent(service, brirotoReceivedRequestCode))
                   .setSmallIcon(R.drawable.notification_received);
            builder.setCategory(CATEGORY_MESSAGE);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Posts the request alert and adds a wearable action that sends a reply request for the ticket
     * to BrirotoService. The cast requires the user ticket's ticket to implement GTicketPrivate.
     */
    private class RequestNotification extends BaseNotification {
        private RequestNotification(GUserTicket userTicket) {
            super();
            GTicketPrivate privateTicket = (GTicketPrivate)userTicket.getTicket();

            builder.setContentTitle(userTicket.getUser().getNickname())
                   .setContentText(service.getString(R.string.request_was_received))
                   .setContentIntent(createLaunchActivityPendingIntent(service, requestReceivedRequestCode))
                   .setSmallIcon(R.drawable.notification_received);
            builder.setCategory(CATEGORY_MESSAGE);

            WearableExtender wearableExtender = new WearableExtender();

            Intent replyIntent = BrirotoService.getServiceRequestIntent(service, privateTicket);
            // The request code is the counter value after this instance took its id. A later
            // request notification has a higher value, so each one gets its own reply intent.
            PendingIntent replyPendingIntent = PendingIntent.getService(service, nextNotificationId, replyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Action action = new Action.Builder(R.drawable.glogo_v2, service.getString(R.string.reply_with_a_briroto), replyPendingIntent).build();

            wearableExtender.addAction(action);
            wearableExtender.setBackground(BitmapFactory.decodeResource(service.getResources(), R.drawable.bg_wru));

            wearableExtender.extend(builder);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Ongoing notification that also serves as the service's foreground notification. refresh asks
     * updateContent whether it should be visible. If so, it is posted and, the first time, started
     * in the foreground; if not, it is cancelled and foreground is stopped. checkBattery and
     * checkNetwork lay warnings over the current content.
     */
    private class StatusNotification extends BaseNotification {
        private String ticker;
        /**
         * True while the ticker should be attached on the next refresh. It is cleared when
         * consumed and set again whenever the notification is hidden, so the ticker comes with
         * each return to visibility, not with every update.
         */
        private boolean tickerPending = true;
        private CountDownTimer countdownTimer;
        /**
         * Marks whether the foreground start has run during the current visible period. It runs
         * once per period, and warnings are only shown while this is true.
         */
        private boolean foregroundStarted = false;

        public StatusNotification() {
            super();
            try {
                builder.setTicker(null)
                       .setSmallIcon(resourceGateway.getDrawable(0))
                       .setWhen(0)
                       .setOngoing(true)
                       .setOnlyAlertOnce(true)
                       .setNumber(0)
                       .setContentIntent(createLaunchActivityPendingIntent(service, statusRequestCode));

                builder.setCategory(CATEGORY_STATUS);
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }
        }

        private void cancelCountdown() {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }

        /**
         * Fills the builder and returns true to show the notification or false to hide it. It
         * returns false at once when the core object is active and ongoing notifications in the
         * foreground are disabled. Otherwise it scans history tickets in order and stops at the
         * first sibling or inactive ticket, so only the leading run of active tickets counts.
         */
        private boolean updateContent() {
            long minTimeRemaining = 0;
            long minTimeDuration = 0;
            GHistoryManagerPrivate historyManager = null;
            int numViewers = 0;
            int numViewing = 0;
            int numTickets = 0;
            if (briroto != null) {
                if (briroto.isActive() && BrirotoService.areOngoingNotificationsEnabledInForeground() == false) {
                    return false;
                }
                long currentTime = briroto.getTime();
                historyManager = (GHistoryManagerPrivate)briroto.getHistoryManager();
                if (historyManager != null) {
                    for (GTicket ticket : Helpers.emptyIfNull(briroto.getHistoryManager().getTickets())) {
                        if (ticket.isSibling()) {
                            break;
                        }

                        if (historyManager.isActive(ticket, currentTime)) {
                            long timeRemaining;
                            // An expire time in the past counts as 0, so such a ticket is neither
                            // counted nor used for the countdown.
                            if (ticket.getExpireTime() > currentTime) {
                                timeRemaining = ticket.getExpireTime() - currentTime;
                            } else {
                                timeRemaining = 0;
                            }
                            if (timeRemaining > 0) {
                                ++numTickets;
                                int ticketNumViewing = 0;
                                int ticketNumViewers = 0;
                                for (GInvite invite : Helpers.emptyIfNull(ticket.getInvites())) {
                                    ticketNumViewing += invite.getViewing();
                                    ticketNumViewers += invite.getViewers();
                                }
                                numViewing += ticketNumViewing;
                                numViewers += ticketNumViewers;
                            }
                            // These keep the largest remaining time and that ticket's duration.
                            // With 5 and 12 minutes left on two tickets, the countdown runs for 12
                            // minutes.
                            if (timeRemaining > minTimeRemaining) {
                                minTimeDuration = ticket.getDuration();
                                minTimeRemaining = timeRemaining;
                            }
                        } else {
                            break;
                        }

                    }
                }
            }

            // If the config has an active-sharing message, the notification shows the app name and
            // that message with no countdown. Otherwise the icon follows the viewing count, the
            // ticker names the remaining time, and a per-second countdown and viewer details are
            // posted.
            if (numTickets >= 1) {
                String activeSharingNotificationMessage = briroto.getConfig().getActiveSharingNotificationMessage();
                if (!Helpers.isEmpty(activeSharingNotificationMessage)) {
                    builder.setSmallIcon(getLevelDrawable(0));
                    ticker = "";
                    String appName = Platform.getAppName(service);
                    setTitle(appName);
                    setText(activeSharingNotificationMessage);
                } else {
                    builder.setSmallIcon(getLevelDrawable(numViewing));
                    String formattedRemainingTime = Helpers.formatDuration(service, minTimeRemaining, true);
                    ticker = service.getString(R.string.remaining_title, formattedRemainingTime);
                    startCountdown(minTimeRemaining, minTimeDuration);
                    showDetails(numViewing, numViewers);
                }
                return true;
            }

            // Without active tickets, show the ongoing notification only while the location manager should run.

            GLocationProfile current = briroto.getLocationManager().getCurrentProfile();

            // Without a current location profile the notification is hidden. With one, it stays
            // visible, showing the app name and the configured sharing message, only when the
            // location manager says it should run for the profile's mode.
            if (null != current) {
                boolean shouldShowLocationNotificaion = ((GLocationManagerPrivate)briroto.getLocationManager()).shouldStartLocationManager(current.getMode(), false);
                if (shouldShowLocationNotificaion) {
                    builder.setSmallIcon(getLevelDrawable(0));
                    ticker = "";
                    String appName = Platform.getAppName(service);
                    setTitle(appName);
                    String activeSharingNotificationMessage = briroto.getConfig().getActiveSharingNotificationMessage();
                    setText(activeSharingNotificationMessage);
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }

        /**
         * Reading the ticker marks it as used.
         */
        private String consumeTicker() {
            tickerPending = false;
            return ticker;
        }

        /**
         * A missing network manager counts as a network problem, whereas isBatteryOk treats a
         * missing battery manager as fine.
         */
        private boolean isNetworkOk() {
            GNetworkManager networkManager = briroto.getNetworkManager();
            boolean isOk = (null != networkManager) && !networkManager.isNetworkError();
            return isOk;
        }

        /**
         * The ticker attached here is the one left by the previous updateContent call, because
         * updateContent runs afterwards and only then sets the new text.
         */
        private void refresh() {
            builder.setWhen(0).setTicker(tickerPending ? consumeTicker() : null);

            // Hiding resets the state, so the next visible refresh starts the foreground again and
            // shows the ticker.
            if (!updateContent()) {
                cancelCountdown();
                getNotificationManager().cancel(notificationId);
                foregroundStarted = false;
                Reflection._Service.stopForeground(service, true);
                tickerPending = true;
                builder.setTicker(null);
                return;
            }

            try {
                // Posted before the first foreground start, which then gets the same id and a
                // freshly built notification.
                getNotificationManager().notify(notificationId, builder.build());

                if (!foregroundStarted) {
                    foregroundStarted = true;
                    Reflection._Service.startForeground(service, notificationId, builder.build());
                }

                // Battery takes precedence over network. These calls cannot loop back here:
                // foregroundStarted is already true, so a failed check posts the warning instead
                // of calling refresh.
                if (!isBatteryOk()) {
                    checkBattery();
                } else if (!isNetworkOk()) {
                    checkNetwork();
                }
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }
        }

        /**
         * Replaces any running timer with one that ticks every second for the given time,
         * rewriting the title with the remaining time and reposting. When it finishes, refresh
         * recomputes the content and hides the notification if no ticket has time left.
         */
        private void startCountdown(long time, long duration)
        {
            cancelCountdown();
            countdownTimer = new CountDownTimer(time, 1000) {
                @Override public void onFinish() {
                    // Checks the provider's field rather than this instance, so a timer whose
                    // status notification was removed does nothing.
                    if (statusNotification != null) {
                        statusNotification.refresh();
                    }
                }
                @Override public void onTick(long time) {
                    String formattedTime = Helpers.formatDuration(service, time, true);
                    String activeSharingTitle = String.format(service.getString(R.string.remaining_title), formattedTime);
                    setTitle(activeSharingTitle);
                    getNotificationManager().notify(notificationId, builder.build());
                }
            };

            countdownTimer.start();
        }

        /**
         * Formats remaining_details with the viewing count first and the viewer count second, then
         * reposts.
         */
        private void showDetails(int numViewing, int numViewers)
        {
            String details = String.format(service.getString(R.string.remaining_details), numViewing, numViewers);
            setText(details);
            getNotificationManager().notify(notificationId, builder.build());
        }

        private boolean isBatteryOk() {
            boolean isOk = true;
            GBatteryManager batteryManager = briroto.getBatteryManager();
            if (batteryManager != null && !batteryManager.isBatteryOk()) {
                isOk = false;
            }
            return isOk;
        }

        /**
         * Shows the low battery warning only while the notification is in the foreground.
         * Otherwise, or when the battery is fine, it runs a full refresh, which also replaces an
         * earlier warning.
         */
        public void checkBattery() {
            if (!isBatteryOk() && foregroundStarted) {
                builder.setSmallIcon(resourceGateway.getDrawable(13));
                setText(service.getString(R.string.low_battey_warning));
                getNotificationManager().notify(notificationId, builder.build());
            } else {
                refresh();
            }
        }

        /**
         * Follows the same pattern as checkBattery for network errors. A full refresh checks the
         * battery first, so a low battery warning can take the place of the network one.
         */
        public void checkNetwork() {
            if (!isNetworkOk() && foregroundStarted) {
                builder.setSmallIcon(resourceGateway.getDrawable(13));
                setText(service.getString(R.string.no_network_connection));
                getNotificationManager().notify(notificationId, builder.build());
            } else {
                refresh();
            }
        }
    }

    /**
     * One notification per conversation that collects its messages. From Android N on, each
     * message joins a list and a new MessagingStyle is built from the whole list; below N, the
     * contents are joined into one big text block. Tapping sends a chat message intent for the
     * newest message to BrirotoService, and dismissing sends the clear action with this
     * notification's id.
     */
    private class ChatNotification extends BaseNotification {
        private Vector<MessagingStyle.Message> messages = new Vector<>();
        private Vector<GChatMessage> chatMessages = new Vector<>();
        private String conversationId;

        public ChatNotification(GChatMessage message, String conversationId) {
            super();
            this.conversationId = conversationId;
            addMessage(message);
        }

        @Override
        protected String getChannelId() {
            return messageChannelId;
        }

        private void showBigTextChat(GChatMessage message) {
            chatMessages.add(message);
            StringBuilder bigText = new StringBuilder();
            for(GChatMessage m : chatMessages) {
                bigText.append(m.getContents());
                bigText.append('\n');
            }
            // Removes the newline added after the last message; the list always holds at least the
            // message just added, so the text is never empty here.
            bigText.deleteCharAt(bigText.length()-1);
            NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(briroto.getUserManager().getSelf().getNickname());
            
            Intent replyIntent = BrirotoService.getServiceChatMessageIntent(service, String.valueOf(message.getId()), conversationId, notificationId);
            PendingIntent piReply = createPendingServiceIntent(service, replyIntent, chatRequestCode);

            Intent intentClear = new Intent(service, BrirotoService.class);
            intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            PendingIntent piClear = createPendingServiceIntent(service, intentClear, chatRequestCode);

            builder.setLocalOnly(true)
                   .setAutoCancel(true)
                   .setStyle(style)
                   .setContentTitle(briroto.getUserManager().getSelf().getNickname())
                   .setContentText(chatMessages.lastElement().getContents())
                   .setContentIntent(piReply)
                   .setDeleteIntent(piClear)
                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                   .setSmallIcon(R.drawable.notification_received);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
            notificationManagerCompat.notify(notificationId, builder.build());
        }

        public void addMessage(GChatMessage message) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                showBigTextChat(message);
                return;
            }

            // Messages stay in arrival order, and the style is rebuilt from all of them because
            // each post replaces the earlier notification with the same id.
            messages.add(new MessagingStyle.Message(message.getContents(), message.getCreatedTime(), message.getAuthor()));
            MessagingStyle style = new MessagingStyle(briroto.getUserManager().getSelf().getNickname());
            for (MessagingStyle.Message chatMessage : messages) {
                style.addMessage(chatMessage);
            }

            // The reply targets the newest message. Building it with the shared chatRequestCode
            // cancels an earlier pending intent with a matching intent.
            Intent replyIntent = BrirotoService.getServiceChatMessageIntent(service, String.valueOf(message.getId()), conversationId, notificationId);
            PendingIntent piReply = createPendingServiceIntent(service, replyIntent, chatRequestCode);

            Intent intentClear = new Intent(service, BrirotoService.class);
            intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            PendingIntent piClear = createPendingServiceIntent(service, intentClear, chatRequestCode);

            builder.setLocalOnly(true)
                   .setAutoCancel(true)
                   .setStyle(style)
                   .setContentIntent(piReply)
                   .setDeleteIntent(piClear)
                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                   .setSmallIcon(R.drawable.notification_received);

            builder.setCategory(CATEGORY_MESSAGE);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
            notificationManagerCompat.notify(notificationId, builder.build());
        }

        /**
         * Besides cancelling, it drops the stored messages and removes this entry from the
         * provider's map, so the next message for the conversation starts a new notification with
         * a new id.
         */
        @Override
        public void remove() {
            super.remove();
            messages.clear();
            chatMessages.clear();
            NotificationProvider.this.chatNotifications.remove(conversationId);
        }
    }

    /**
     * Shows a user message's content field as expandable text under the app label, posted on
     * construction. Tapping opens the launch activity with the message's extras, and dismissing
     * sends the clear action with this notification's id.
     */
    private class UserMessageNotification extends BaseNotification {
        public UserMessageNotification(GPrimitive data) {
            super();
            showMessage(data);
        }

        /**
         * Uses the label resource when one is set; a label id of 0 falls back to the non-localized
         * label.
         */
        private String getAppLabel(Context context) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            if (stringId == 0) {
                return applicationInfo.nonLocalizedLabel.toString();
            } else {
                return context.getString(stringId);
            }
        }

        @Override
        protected String getChannelId() {
            return userMessageChannelId;
        }

        private void showMessage(GPrimitive data) {
            String content = data.getString("content");
            NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(getAppLabel(service));

            PendingIntent pi = createUserVisiblePendingIntent(service, data);

            Intent intentClear = new Intent(service, BrirotoService.class);
            intentClear.setAction("{\"BRIROTO_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            PendingIntent piClear = createPendingServiceIntent(service, intentClear, userMessageRequestCode);

            builder.setAutoCancel(true)
                   .setStyle(style)
                   .setContentTitle(getAppLabel(service))
                   .setContentText(content)
                   .setContentIntent(pi)
                   .setDeleteIntent(piClear)
                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                   .setSmallIcon(R.drawable.notification_00);

            builder.setCategory(CATEGORY_EVENT);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }
}
