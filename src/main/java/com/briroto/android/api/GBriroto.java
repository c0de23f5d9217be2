package com.briroto.android.api;

import com.briroto.android.core.GHandler;

/**
 * The root object of the SDK, made by BrirotoFactory. It is an event sink for the PLATFORM_* bits
 * in BrirotoEvents and gives access to every manager.
 */
public interface GBriroto extends GEventSink
{
    /**
     * Call start before setActive, which returns -1 until then.
     */
    void start();
    boolean isStarted();
    void stop();
    /**
     * Counts active references: each true adds one and each false removes one. Returns the
     * count, or -1 before start.
     */
    int setActive(boolean active);
    boolean isActive();

    long getTime();
    GHandler getHandler();
    GConfig getConfig();
    String getApiVersion();
    String getApiVersionFull();
    void setBrand(String brand);

    /**
     * GHistoryManager and GDirectionsManager do not extend GEventSink, so listeners cannot be
     * added to them directly.
     */
    GUserManager getUserManager();
    GHistoryManager getHistoryManager();
    GLocationManager getLocationManager();
    GNetworkManager getNetworkManager();
    GBatteryManager getBatteryManager();
    GGroupManager getGroupManager();
    GCardManager getCardManager();
    GChatManager getChatManager();
    GLinkedAccountsManager getLinkedAccountsManager();
    GHandoffManager getHandoffManager();
    GDirectionsManager getDirectionsManager();
    GFavoritesManager getFavoritesManager();
    GTriggersManager getTriggersManager();
    GConsentManager getConsentManager();
    GApplicationsManager getApplicationsManager();
    GPairingManager getPairingManager();
    GPoiManager getPoiManager();
    GCustomerPickupManager getCustomerPickupManager();

    /**
     * Returns false when the ticket could not be queued for sending.
     */
    boolean sendTicket(GTicket ticket);
    void requestTicket(GTicket ticket);
    /**
     * Returns the ticket that the user ticket refers to, which may be a new one.
     */
    GTicket viewTicket(GUserTicket userTicket);
    /**
     * The returned sink raises the decoding result; referrer may be null.
     */
    GEventSink decodeInvite(String code, int flags, GInvite referrer);
    GEventSink decodeInvite(String code, int flags);

    int canDeviceSendSms();
    void setSmsSendMode(int smsSendMode);
    int getSmsSendMode();

    void handleRemoteNotification(String message);
}
