/*
 * Checks ByteUtil's hex conversions, its hex validation and isOdd.
 */
package com.pritavio.serialport.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilTest {
    @Test
    public void hexAndBytesConvertBothWays() {
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, ByteUtil.Hex2Bytes("0aFF"));
        // An odd count of digits is read as if a 0 led it: "ABC" gives the bytes of "0ABC", 0x0A
        // then 0xBC.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, ByteUtil.Hex2Bytes("ABC"));
        assertEquals("0AFF", ByteUtil.Bytes2Hex(new byte[] {0x0A, -1}));
    }

    @Test
    public void hexCheckWantsPairsOfHexDigits() {
        // Spaces around and between pairs are allowed, but an odd digit count, a non-hex digit or
        // only spaces are not.
        assertTrue(ByteUtil.isValidHex(" 0a 1B "));
        assertFalse(ByteUtil.isValidHex("0A1"));
        assertFalse(ByteUtil.isValidHex("0G"));
        assertFalse(ByteUtil.isValidHex(" "));
        // isOdd gives 1 for odd numbers, negatives included, and 0 for even.
        assertEquals(1, ByteUtil.isOdd(-3));
        assertEquals(0, ByteUtil.isOdd(4));
    }
}
