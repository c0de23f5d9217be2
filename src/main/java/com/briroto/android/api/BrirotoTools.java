package com.briroto.android.api;

import com.briroto.android.lib.LibFactory;

/**
 * Static helpers that convert the SDK's enum values to and from the strings used by the server.
 */
public class BrirotoTools
{
    /**
     * Returns the name of an invite type, for example "sms" or "email". An unknown type gives
     * "unknown".
     */
    public static String inviteTypeEnumToString(int inviteType)
    {
        // The mapping and the "unknown" fallback live in LibFactory; this class only exposes them
        // to SDK users.
        return LibFactory.inviteTypeEnumToString(inviteType);
    }

    /**
     * Matching ignores case. Returns 0 for an empty or unknown name.
     */
    public static int inviteTypeStringToEnum(String inviteTypeString)
    {
        return LibFactory.inviteTypeStringToEnum(inviteTypeString);
    }

    /**
     * LibFactory also maps ticket states; the method below reads a state name back.
     */
    public static String ticketStateEnumToString(int ticketState)
    {
        return LibFactory.ticketStateEnumToString(ticketState);
    }

    public static int ticketStateStringToEnum(String ticketStateString)
    {
        return LibFactory.ticketStateStringToEnum(ticketStateString);
    }
}
