package com.briroto.android.hal;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;

/**
 * Reads the phone's call log as invites, one per call within the lookback.
 */
public interface GPhoneHistoryProvider
{
    /**
     * How far back from now calls are read, in milliseconds.
     */
    void setLookback(long lookback);
    /**
     * Returns one invite per call within the lookback set before.
     */
    GArray<GInvite> getCallLog();
}
