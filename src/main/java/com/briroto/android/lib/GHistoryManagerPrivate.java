package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.hal.GHashtable;

/**
 * Internal side of GHistoryManager. As a GTicketParent it owns the history's ticket list and is
 * told of order and invite changes.
 */
public interface GHistoryManagerPrivate extends GHistoryManager, GTicketParent
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void syncFresh();
    void syncRefresh();
    void enablePreSyncEvents(boolean enabled);
    boolean arePreSyncEventsEnabled();
    /**
     * Takes a SyncResult; see InternalStructs.SyncResult for what its bounds and view time mean.
     */
    void syncedWithServer(InternalStructs.SyncResult syncResult, boolean shouldPreserveComments);
    void updateState(long currentTime);
    void refresh();
    void triggerXoAUpdate();
    void setXoAListener(GXoAListener l);
    void setActive(boolean active);
    void setExpirationMode(int mode);
    void enableCancellationTimer(boolean enable);
    boolean isCancellationTimerEnabled();
    void setCancellationTimeout(int timeout);
    int getCancellationTimeout();
    int getExpirationMode();
    void setLastViewTime(long lastViewTime);
    long getLastViewTime();
    boolean isActive(GTicket ticket, long currentTime);
    boolean sendTicket(GTicket ticket);
    /**
     * privateAppsData is keyed first by a long and then by a string, each leaf a GDataRow.
     */
    void sendTicketPhase2(GTicketPrivate ticket, long duration, GHashtable<Long, GHashtable<String, GDataRow>> privateAppsData);
    boolean canSend(GInvite invite);
    void addTicket(GTicketPrivate ticket);
    void removeTicket(GTicketPrivate ticket);
    void completeTicket(GTicketPrivate ticket);
    void completePending();
    boolean anyActive(boolean others, boolean visible);
}
