// Stand-in for com.google.firebase.messaging.RemoteMessage, written for this project (no
// registry serves Firebase). Only the members the project calls; not the vendor's code.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push message: the sender it came from and its data fields. */
public class RemoteMessage
{
    private final String _from;
    private final Map<String, String> _data;

    /** A message from sender from with these data fields (a copy is kept; null means none). */
    public RemoteMessage(String from, Map<String, String> data)
    {
        _from = from;
        _data = Collections.unmodifiableMap((data != null) ? new HashMap<String, String>(data) : new HashMap<String, String>());
    }

    public String getFrom()
    {
        return _from;
    }

    /** The data fields; never null. */
    public Map<String, String> getData()
    {
        return _data;
    }
}
