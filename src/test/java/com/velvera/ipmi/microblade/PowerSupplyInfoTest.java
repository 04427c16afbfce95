/*
 * Checks how PowerSupplyInfo decodes a 90-byte little-endian record, its text renderings, and the
 * mapping between slot numbers and names. record lays out the bytes by offset with ByteBuffer
 * absolute puts, and the tests then change single bytes to reach the absent and faulty paths.
 */
package com.velvera.ipmi.microblade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class PowerSupplyInfoTest {

    /** A present, powered supply B2 of 1600 W with three fans. */
    static byte[] record() {
        // The buffer is little-endian, so putInt(4, 5400) stores 0x18 0x15 0x00 0x00 at raw[4..7];
        // fromRaw is expected to read the multi-byte fields in the same order.
        ByteBuffer raw = ByteBuffer.allocate(90).order(ByteOrder.LITTLE_ENDIAN);
        raw.put(0, (byte) 0x03).put(2, (byte) 25);
        raw.putInt(4, 5400).putInt(12, 5600).putFloat(20, 2.5f);
        raw.put(24, (byte) 1).put(25, (byte) 40).put(26, (byte) 0x21).put(27, (byte) 0x0A);
        raw.putInt(32, 1600).put(48, (byte) 0).put(50, (byte) 3);
        // Absolute puts leave the position at 0, so it is moved to 55 for the relative put of the
        // model name; the bytes after the name stay zero.
        raw.position(55);
        raw.put("PWS-1600".getBytes());
        // Fan 3 speed goes at offset 84 and AC input at 88, matching the asserted 5800 and 230.
        raw.putInt(84, 5800).putShort(88, (short) 230);
        return raw.array();
    }

    @Test
    void recordIsDecodedAndFormatted() {
        PowerSupplyInfo info = new PowerSupplyInfo();
        // Index 5 maps to B2 in the A1 to A4, B1 to B4 order, which the formatted title and the
        // row name both show.
        info.setIndex(5);
        info.fromRaw(record());
        assertTrue(info.isPresent());
        assertEquals("PWS-1600", info.getModelName());
        assertEquals("2.1", info.getfirmwareVer());
        assertEquals(230, info.getAcInputVolt());
        assertTrue(info.toString().contains("\nfan2Speed =5600\n"));

        String formatted = info.toFormatedString();
        assertTrue(formatted.startsWith(String.format(" %-30s | %20s \n", "Power Supply", "Power Supply B2")));
        assertTrue(formatted.contains(String.format(" %-30s | %20s \n", "Fan3 Speed (RPM)", 5800)));
        assertTrue(formatted.contains(String.format(" %-30s | %20s \n", "Current Power Usage", "30%")));
        assertTrue(formatted.endsWith(String.format(" %-30s | %20s \n", "Error", "Normal")));
        assertTrue(info.toFanFormatedString().contains("Fan3 Speed (RPM)"));

        String row = info.to7UFormatedString();
        // The columns must line up with to7UFormatedHeader. Temperature 25 shows as 25C/ 77F (25 *
        // 9 / 5 + 32 = 77), byte 26 (0x21) as 2.1, and byte 27 (0x0A) as 0A.
        assertEquals(String.format(" %-8s | %-5s | %5s | %5s | %5s | %5s | %-8s | %5s | %6s | %6s | %3s | %3s\n", "PS B2",
                "On", 5400, 5600, "N/A", "N/A", "25C/ 77F", 1600, "40 A", "2.5 A", "2.1", "0A"), row);
        // The header's first line must be as long as a row, so the columns align.
        assertEquals(info.to7UFormatedHeader().indexOf('\n'), row.indexOf('\n'));
    }

    @Test
    void absentOrFaultySupplyIsShownSo() {
        byte[] raw = record();
        // 0x02 has bit 0 clear, so the supply reads as absent and both renderings are empty.
        raw[0] = 0x02;
        PowerSupplyInfo info = new PowerSupplyInfo();
        info.fromRaw(raw);
        assertEquals("", info.toFormatedString());
        assertEquals("", info.toFanFormatedString());

        raw[0] = 1;
        // A temperature byte of 0x81 is expected to render as N/A, error 7 to print as its number
        // instead of Normal, and a fan count of 1 to drop the Fan2 line.
        raw[2] = (byte) 0x81;
        raw[48] = 7;
        raw[50] = 1;
        info.fromRaw(raw);
        String formatted = info.toFormatedString();
        assertTrue(formatted.contains(String.format(" %-30s | %20s \n", "Temperature", "N/A")));
        assertTrue(formatted.endsWith(String.format(" %-30s | %20s \n", "Error", 7)));
        assertTrue(!formatted.contains("Fan2 Speed"));
        assertTrue(info.to7UFormatedString().contains("N/A     "));
    }

    @Test
    void slotNamesMapBothWays() {
        String[] names = { "A1", "A2", "A3", "A4", "B1", "B2", "B3", "B4" };
        for (int i = 0; i < names.length; i++) {
            // Both directions are checked for every slot, and lookup by name ignores case.
            assertEquals(names[i], PowerSupplyInfo.getIndex(i));
            assertEquals(i, PowerSupplyInfo.getIndex(names[i].toLowerCase()));
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("C" + (i + 1), PowerSupplyInfo.getFanIndex(i));
            assertEquals(i, PowerSupplyInfo.getFanIndex("c" + (i + 1)));
        }
        // Unknown names give -1 and out-of-range numbers give null; supply names and fan names do
        // not resolve in each other's lookup.
        assertEquals(-1, PowerSupplyInfo.getIndex("C1"));
        assertNull(PowerSupplyInfo.getIndex(8));
        assertEquals(-1, PowerSupplyInfo.getFanIndex("A1"));
        assertNull(PowerSupplyInfo.getFanIndex(3));
    }
}
