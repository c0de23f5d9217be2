package com.briroto.android.lib;

import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.hal.GVector;

public interface GCardActivityPrivate extends GCardActivity
{
    /**
     * Fetch state is kept as two flags: needToFetch marks that events are wanted, and isFetching
     * marks a fetch in progress.
     */
    void setNeedToFetch(boolean needs);
    void setFetching(boolean f);
    void addEvents(GVector<GCardEvent> newEvents);
    boolean isFetching();
    GCardEvent getLatestSynched();
    void clearEvents();
    void updateLatestSynced();
    void setSynced(boolean isSynced);
    boolean needToFetch();
    void setCardId(String id);
    void start(GBrirotoPrivate p);
    void stop();
    GCardEvent getMostRecentEvent();
}
