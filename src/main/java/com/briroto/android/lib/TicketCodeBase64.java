/*
 * Validates and normalizes ticket or invite codes in a base-64 alphabet. Unlike the base-32 form,
 * cleanup also keeps '_' and requires at least eight characters. isValid and getInviteAspect
 * decode only the first character through decodeBase64 and the _base64Decode table, and
 * extractBits reads the type, aspect and flag fields from that single value. Everything is static
 * and stateless.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

public class TicketCodeBase64
{
    /**
     * cleanupInviteCode returns null for any result shorter than 8 characters.
     */
    public static final int MINIMUM_CODE_LENGTH = 8;

    private static final int CHAR_BITS = 8;
    private static final int PREFIX_LENGTH = 1;

    /**
     * In the decoded first character, the type field is bits 5 to 7, the aspect field bits 2 to 4
     * and the flag bits 0 and 1.
     */
    private static final int TYPE_SHIFT = 5;
    private static final int TYPE_MASK = 0x7;

    private static final int ASPECT_SHIFT = 2;
    private static final int ASPECT_MASK = 0x7;

    private static final int FLAG_SHIFT = 0;
    private static final int FLAG_MASK = 0x3;

    private static final int INVALID_VALUE = -1;
    private static final int ZERO_VALUE = 0;
    private static final int ONE_VALUE = 1;

    private static long decodeBase64(String code)
    {
        if (code == null)
            return(0);

        long value = 0;
        int base64Index;
        char[] chars = Helpers.toCharArray(code);
        int len = chars.length;
        for (int ii = 0; ii < len; ++ii)
        {
            base64Index = INVALID_VALUE;
            // Only characters from '0' to '~' are looked up. Anything else, or a table entry of
            // -1, leaves the index negative, and the decode returns 0 at once.
            if (chars[ii] >= '0' && chars[ii] <= '~')
            {
                base64Index = _base64Decode[chars[ii] - '0'];
            }
            if (0 <= base64Index)
            {
                // Each character shifts in eight bits. extractBits passes a single character, so
                // there the result is just that character's table value.
                value = (value << 8) + base64Index;
            }
            else
            {
                return 0;
            }
        }
        return(value);
    }

    private static int extractBits(String code, int shift, int mask)
    {
        // Worked example: if the first character decodes to 37 (binary 100101), the type field is
        // 37 >> 5 & 7 = 1, the aspect field 37 >> 2 & 7 = 1 and the flag 37 & 3 = 1.
        long base0 = decodeBase64Value(Helpers.substrlen(code, 0, 1));
        return ((int)(base0 >> shift)) & mask;
    }

    /**
     * Cleans up a raw ticket/invite code.
     * Only alpha-numeric characters, '_' and '-' are kept. A ':', a '.' or
     * a '/' followed by at least six more characters discards everything
     * collected before it.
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
            if ((chars[ii] >= '0' && chars[ii] <= '9') || (chars[ii] >= 'a' && chars[ii] <= 'z') || (chars[ii] >= 'A' && chars[ii] <= 'Z') || '_' == chars[ii] || '-' == chars[ii])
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

        // Here the flag must equal 1, not 0 as in the base-32 form. With the example value 37,
        // type 1, aspect 2 and flag 1 all pass, so the code is valid.
        return(aspect != ZERO_VALUE && trailingFlag == ONE_VALUE && ticketState != INVALID_VALUE);
    }

    private static long decodeBase64Value(String code)
    {
        return decodeBase64(code);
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
        // The three-bit aspect field maps 0 to 1, 1 to 2 and 3 to 3. Values 2 and 4 to 7 give 0,
        // which isValid rejects.
        switch (extractBits(code, ASPECT_SHIFT, ASPECT_MASK))
        {
            case 1:
                return 2;

            case 3:
                return 3;

            case 0:
                return ONE_VALUE;

            default:
                break;
        }
        return 0;
    }

    // Decoding table for the characters '0' through '~'; -1 marks characters that cannot appear in a code.
    public static final int _base64Decode[]  = { 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D, -1, -1, -1, -1, -1, -1,
                                                 -1, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D,
                                                 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, -1, -1, -1,
                                                 -1, 0x3F, -1, 0x1A, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25,
                                                 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x30, 0x31, 0x32, 0x33, -1,
                                                 -1, -1, 0x3E };
}
