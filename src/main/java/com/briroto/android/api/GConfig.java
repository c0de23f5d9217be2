/*
 * Declares the configuration contract of the SDK: getter and setter pairs for feature switches,
 * providers, timing values and sharing permissions, plus read-only values such as the device id
 * and the account creation time, with save() as a no-argument call over the whole object.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Configuration for the SDK. It is an event sink, so setters elsewhere may be reported through the
 * CONFIG_* bits in BrirotoEvents.
 */
public interface GConfig extends GEventSink
{
    /**
     * The XOA profile is passed as a GPrimitive, the same type used for the provider descriptions
     * and for getContents().
     */
    void setXoaProfile(GPrimitive xoa);
    GPrimitive getXoaProfile();

    void setDiagnosticDataEnabled(boolean enabled);
    boolean isDiagnosticDataEnabled();

    long getAccountCreationTime();

    GPrimitive getDirectionsProvider();
    GPrimitive getPlacesProvider();
    int getDeleteAfterComplete();

    int getExpireOnArrival();
    void setExpireOnArrival(int expireTime);
    /**
     * Durations use mixed types: expire-on-arrival and delete-after-complete are int, while the
     * ETA update interval, track trim length, maximum ticket duration and invite lifetime are
     * long.
     */
    long getEtaUpdateInterval();

    boolean isDebug();
    void setDebug(boolean debug);

    void setRemoteLoggingEnabled(boolean enabled);
    boolean isRemoteLoggingEnabled();

    void setCardsEnabled(boolean enabled);
    boolean areCardsEnabled();

    void setPoisEnabled(boolean enabled);
    boolean arePoisEnabled();

    void setDeleteAfterComplete(int duration);
    /**
     * Unlike the void setters, the two provider setters return a boolean, so an implementation can
     * report an outcome to the caller.
     */
    boolean setDirectionsProvider(GPrimitive provider);
    boolean setPlacesProvider(GPrimitive provider);

    String getDeviceId();
    GPrimitive getContents();

    void addCustomSupportedServer(String url);

    void setEnterpriseFlag(boolean enterprise);
    boolean isEnterprise();

    boolean isLocalChatNotificationsEnabled();
    void setLocalChatNotificationsEnabled(boolean showNotifications);

    void setActiveSharingNotificationMessage(String message);

    String getActiveSharingNotificationMessage();

    void setEtaUpdateInterval(long interval);

    long getTrackTrimLength();
    void setTrackTrimmingEnabled(boolean enabled);
    boolean isTrackTrimmingEnabled();

    long getMaximumTicketDuration();

    int getPostRatePeriod();

    long getInviteLifetime();

    int getMaximumNicknameLength();

    boolean isSharingLocation();
    void allowLocationSharing(boolean enabled);
    boolean isSharingSpeed();
    void allowSpeedSharing(boolean enabled);

    boolean isPublicGroupAutoWatched();
    void setAutoWatchPublicGroup(boolean autoWatch);

    void save();
}
