package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;

/**
 * Session negotiation values: the protocol version each side speaks and the failure reasons a
 * session_response carries.
 */
public class RpcConstants
{
    // Chosen: 1.6, the highest version VersionedRpcProtocol.upgrade knows; both sides speak it.
    public static double CONSUMER_PROTOCOL_VERSION_DOUBLE()
    {
        return 1.6;
    }

    /**
     * The same version as CONSUMER_PROTOCOL_VERSION_DOUBLE, as sent in session_request.
     */
    public static String CONSUMER_PROTOCOL_VERSION_STRING()
    {
        return Helpers.staticString("1.6");
    }

    /**
     * Returns the same value as the consumer's version, so both sides negotiate 1.6.
     */
    public static double PROVIDER_PROTOCOL_VERSION_DOUBLE()
    {
        return 1.6;
    }

    // Reason strings chosen in the snake case of the other wire values; the consumer compares
    // VERSION_NOT_SUPPORTED with what it receives.
    public static String INVALID_ARGUMENTS()
    {
        // Each reason is a distinct wire string, so a receiver can tell the reasons apart by plain
        // string equality.
        return Helpers.staticString("invalid_arguments");
    }

    public static String INVALID_VERSION()
    {
        return Helpers.staticString("invalid_version");
    }

    /**
     * Changing this string breaks the consumer's comparison against what it receives.
     */
    public static String VERSION_NOT_SUPPORTED()
    {
        return Helpers.staticString("version_not_supported");
    }
}
