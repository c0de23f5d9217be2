/*
 * Contract for pluggable ticket arrival detection; HybridArrivalProvider expects start() first and
 * applyConfig before tickets are added, and it reports arrivals through the ArrivalListener passed
 * to setListener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

interface TicketArrivalProvider extends GCommon {

    /** @hide */
    void applyConfig(GPrimitive config);

    /** @hide */
    void start(GBriroto briroto);

    /** @hide */
    void stop();

    /** @hide */
    void ticketAdded(GTicket ticket);

    /** @hide */
    void ticketRemoved(GTicket ticket);

    /** @hide */
    void clearTriggers();

    /** @hide */
    void setListener(ArrivalListener listener);
}
