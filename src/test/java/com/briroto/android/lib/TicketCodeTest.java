package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briroto.android.glympseexpress.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketCodeTest
{
    @Test
    public void inviteCodesOfBothFormsDecodeToTheirAspect()
    {
        // The SDK's own entry points for codes a user pastes or a link carries
        ClientCore briroto = (ClientCore) App.instance().getBrirotoManager().getBriroto();

        // Base64 form: the first character carries type (bits 5-7), aspect (2-4) and flag (0-1, = 1).
        // 'F' = 0b000101: aspect field 1, read as aspect 2; 'N' = 0b001101: field 3, a card.
        assertEquals("F7kq_Z3x", briroto.cleanupInviteCode("https://briroto.example/F7kq_Z3x"));
        assertEquals(2, briroto.getInviteAspect("https://briroto.example/F7kq_Z3x"));
        assertEquals(3, briroto.getInviteAspect("Nxk9-Zq_2"));

        // Base32 form: the first two characters give 10 bits: type 7-9, aspect 5-6, flag 4 (= 0).
        // "30" = 0b0001100000: aspect field 3 (a card); "10" = field 1, read as aspect 2.
        assertEquals("30AB-CDEF", briroto.cleanupInviteCode("Look: 30AB-CDEF"));
        assertEquals(3, briroto.getInviteAspect("30AB-CDEF"));
        assertEquals(2, briroto.getInviteAspect("10ab-cdef"));
        // Seven characters still count as a code; aspect field 0 reads as aspect 1.
        assertEquals(1, briroto.getInviteAspect("00AB-CD"));

        // Too short for either form, or a set flag bit, is no code
        assertNull(briroto.cleanupInviteCode("AB-12"));
        // The second character sets the flag bit, so the code has no aspect.
        assertEquals(0, briroto.getInviteAspect("3GAB-CDEF"));
    }
}
