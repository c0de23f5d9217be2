package com.briroto.android.lib;

/**
 * Invite codes come in two forms: the base64 form (TicketCodeBase64, at least 8 characters) and
 * the older base32 form (TicketCodeBase32, at least 6). A code that reads as a valid base64 code
 * is taken as one; any other code is read as base32.
 */
public class TicketCode
{
    /**
     * Cleans up a raw ticket/invite code (see TicketCodeBase64.cleanupInviteCode and
     * TicketCodeBase32.cleanupInviteCode).
     *
     * @return The clean code, or null if it is too short for either form.
     */
    public static String cleanupInviteCode(String code)
    {
        String clean = TicketCodeBase64.cleanupInviteCode(code);
        // If the base64 result is not valid, the raw code is cleaned again as base32, not the
        // base64-cleaned text.
        if (null != clean && TicketCodeBase64.isValid(clean))
        {
            return clean;
        }
        return TicketCodeBase32.cleanupInviteCode(code);
    }

    /**
     * Returns the aspect a clean code encodes: 1 or 2 for codes the server resolves, 3 for cards,
     * 0 for a code that is valid in neither form.
     */
    public static int getInviteAspect(String code)
    {
        // Base64 is tried first, so a code that is valid in both forms gets its base64 aspect.
        if (TicketCodeBase64.isValid(code))
        {
            return TicketCodeBase64.getInviteAspect(code);
        }
        if (TicketCodeBase32.isValid(code))
        {
            return TicketCodeBase32.getInviteAspect(code);
        }
        return 0;
    }
}
