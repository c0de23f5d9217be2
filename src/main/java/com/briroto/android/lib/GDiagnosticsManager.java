package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

public interface GDiagnosticsManager
{
    void start(GBriroto briroto);
    void stop();
    void logEvent(String event);
    void logEvent(String event, String key, String value);
    void logEvent(String event, GPrimitive properties);
    void logEvent(GTicket ticket, String event, String key, String value);
    /**
     * Only this overload takes a queue value.
     */
    void logEvent(GTicket ticket, String event, String key, String value, long queue);
    void logEvent(GTicket ticket, String event, GPrimitive properties);
}
