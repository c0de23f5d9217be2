package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;

/**
 * Error codes sent as "error_code" in an error_response. The strings are chosen here, in the snake
 * case of the other wire values, one distinct string per code.
 */
public class RpcErrors
{
    /**
     * These strings go on the wire as they are; renaming one changes what peers receive and
     * compare against.
     */
    public static String CODE_OR_ID_REQUIRED()
    {
        return Helpers.staticString("code_or_id_required");
    }

    public static String INVITE_CODE_NOT_FOUND()
    {
        return Helpers.staticString("invite_code_not_found");
    }

    public static String TICKET_ID_NOT_FOUND()
    {
        return Helpers.staticString("ticket_id_not_found");
    }

    public static String USER_ID_NOT_FOUND()
    {
        return Helpers.staticString("user_id_not_found");
    }

    public static String PAIRING_CODE_NOT_FOUND()
    {
        return Helpers.staticString("pairing_code_not_found");
    }

    /**
     * Any new code needs a string that no other code here uses, or receivers could not tell the
     * two apart.
     */
    public static String INVALID_BODY()
    {
        return Helpers.staticString("invalid_body");
    }

    public static String INVALID_ACTION()
    {
        return Helpers.staticString("invalid_action");
    }

    public static String INVALID_SNAPSHOT()
    {
        return Helpers.staticString("invalid_snapshot");
    }

    public static String INVALID_EXTEND_FOR()
    {
        return Helpers.staticString("invalid_extend_for");
    }

    public static String INVALID_INVITE()
    {
        return Helpers.staticString("invalid_invite");
    }

    public static String INVALID_INVITES()
    {
        return Helpers.staticString("invalid_invites");
    }

    public static String INVALID_DESTINATION()
    {
        return Helpers.staticString("invalid_destination");
    }

    public static String INVALID_CODE()
    {
        return Helpers.staticString("invalid_code");
    }

    public static String INVALID_SOURCE()
    {
        return Helpers.staticString("invalid_source");
    }

    public static String INVALID_MESSAGE()
    {
        return Helpers.staticString("invalid_message");
    }

    public static String INVALID_DURATION()
    {
        return Helpers.staticString("invalid_duration");
    }
}
