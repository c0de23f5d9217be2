package com.briroto.android.hal;

import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;

/**
 * Writes the library's log lines, one method per level, and forwards crash reporting details.
 */
public interface GLogger
{
    void init(GContextHolder contextHolder);
    void setVerbosity(int verbosity);
    void setTrackingConsent(String trackingConsent);
    /**
     * extra holds further user fields by name; they go to crash reports with identifier, name and
     * email.
     */
    void setUserInfo(String identifier, String name, String email, GMap<String, String> extra);
    void reportCondition(String msg, GPrimitive data);

    void debug(String msg);
    void info(String msg);
    void dump(String msg);
    void notice(String msg);
    void warning(String msg);
    void error(String msg);
    void wtf(String msg);
}
