/*
 * Validates and normalizes ticket or invite codes written in a base-32 alphabet. cleanupInviteCode
 * reduces a raw string to its code. isValid and getInviteAspect then decode only the leading two
 * characters through decodeBase32 and the _base32Decode table, and extractBits reads the bit
 * fields out of that number. Every method is static and keeps no state.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

public class TicketCodeBase32
{
    /**
     * cleanupInviteCode turns any cleaned result shorter than 6 characters into null.
     */
    public static final int MINIMUM_CODE_LENGTH = 6;

    private static final int ASPECT_SHIFT = 5;
    private static final int ASPECT_VALUE_TWO = 2;

    /**
     * In the decoded prefix, the type field is bits 7 to 9, the aspect field bits 5 and 6, and the
     * flag bit 4.
     */
    private static final int TYPE_SHIFT = 7;
    private static final int TYPE_MASK = 0x7;

    private static final int ASPECT_SHIFT_ALT = 5;
    private static final int ASPECT_MASK = 0x3;

    private static final int FLAG_SHIFT = 4;
    private static final int FLAG_MASK = 0x1;

    private static final int INVALID_VALUE = -1;
    private static final int ZERO_VALUE = 0;
    private static final int ONE_VALUE = 1;

    private static long decodeBase32(String code)
    {
        // A null code decodes to 0.
        if (code == null)
            return(0);

        long value = 0;
        int base32;
        char[] chars = Helpers.toCharArray(code);
        int len = chars.length;
        for (int ii = 0; ii < len; ++ii)
        {
            // Dashes are skipped without shifting, so "AB-C" and "ABC" decode to the same value.
            if ('-' == chars[ii])
                continue;

            // Characters below '0' or above 'z' are rejected without touching the table. Otherwise
            // the character's offset from '0' indexes _base32Decode, and a negative entry makes
            // the whole decode return 0.
            if (0 > (base32 = (chars[ii] < '0' || chars[ii] > 'z' ? INVALID_VALUE : _base32Decode[chars[ii] - '0'])))
                return(0);

            // Each character adds five bits, with the first character in the high bits, so two
            // characters give a ten-bit value.
            value = (value << 5) + base32;
        }
        return(value);
    }

    private static int extractBits(String code, int shift, int mask)
    {
        // Worked example: if the two-character prefix from offset 0 decodes to 688 (binary
        // 1010110000), the type field is 688 >> 7 & 7 = 5, the aspect field 688 >> 5 & 3 = 1 and
        // the flag 688 >> 4 & 1 = 1.
        long base0 = decodeBase32Value(Helpers.substrlen(code, 0, 2));
        return ((int)(base0 >> shift)) & mask;
    }

    /**
     * Cleans up a raw ticket/invite code.
     * Only alpha-numeric characters and '-' are kept. A ':', a '.' or a '/'
     * followed by at least six more characters discards everything collected
     * before it.
     * @param code  A raw string value, where the value should be an actual
     * ticket/invite code.
     * @return The clean code or null, if it has fewer than
     * MINIMUM_CODE_LENGTH characters.
     */
    public static String cleanupInviteCode(String code)
    {
        if (null == code)
            return(null);

        char[] chars = Helpers.toCharArray(code);
        int len = chars.length;
        StringBuilder buffer = new StringBuilder(len);
        for (int ii = 0; ii < len; ++ii)
        {
            if ((chars[ii] >= '0' && chars[ii] <= '9') || (chars[ii] >= 'a' && chars[ii] <= 'z') || (chars[ii] >= 'A' && chars[ii] <= 'Z') || '-' == chars[ii])
            {
                buffer.append(chars[ii]);
            }
            else if (':' == chars[ii] || '.' == chars[ii] || ('/' == chars[ii] && ii + 6 < len))
            {
                buffer.setLength(0);
            }
        }
        if (buffer.length() < MINIMUM_CODE_LENGTH)
            return(null);

        return(buffer.toString());
    }

    public static boolean isValid(String code)
    {
        int aspect = getInviteAspect(code);
        int trailingFlag = getTrailingFlag(code);
        int ticketState = getTicketState(code);

        // A code is valid when the aspect maps to non-zero, the flag bit is 0 and the type field
        // is 0 or 1. The example value 688 fails on both its flag (1) and its type (5).
        return(aspect != ZERO_VALUE && trailingFlag == ZERO_VALUE && ticketState != INVALID_VALUE);
    }

    private static long decodeBase32Value(String code)
    {
        return decodeBase32(code);
    }

    private static int getTicketState(String code)
    {
        // Type field values 0 and 1 pass through unchanged; 2 to 7 give INVALID_VALUE.
        switch(extractBits(code, TYPE_SHIFT, TYPE_MASK))
        {
            case 1:
                return 1;

            case 0:
                return 0;

            default:
                break;
        }
        return INVALID_VALUE;
    }

    private static int getTrailingFlag(String code)
    {
        return extractBits(code, FLAG_SHIFT, FLAG_MASK);
    }

    public static int getInviteAspect(String code)
    {
        // Maps field value 0 to 1, 1 to 2 and 3 to 3. Value 2 falls to the default and gives 0,
        // which isValid rejects.
        switch (extractBits(code, ASPECT_SHIFT_ALT, ASPECT_MASK))
        {
            case 1:
                return 2;

            case 3:
                return 3;

            case 0:
                return 1;

            default:
                break;
        }
        return 0;
    }

    // Decoding table for the characters '0' through 'z'; -1 marks characters that cannot appear in a code.
    public static final int _base32Decode[] = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, -1, -1, -1, -1, -1,
                                                -1, -1, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x01, 0x12, 0x13, 0x01, 0x14,
                                                0x15, 0x00, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, -1, -1,
                                                -1, -1, -1, -1, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x01, 0x12, 0x13,
                                                0x01, 0x14, 0x15, 0x00, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F };
}
