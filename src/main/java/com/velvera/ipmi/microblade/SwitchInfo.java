/*
 * Decodes a switch record in place after the base class's own decoding, and answers presence and
 * UID from bit 0 of their bytes.
 */
package com.velvera.ipmi.microblade;

/**
 * Switch module record. Field comments give 1-based offsets: offset n is raw[n - 1]. The record
 * needs at least 4 bytes.
 */
public class SwitchInfo extends AbstractModuleInfo {

    // offset 1
    public byte present;
    // offset 2
    public byte powerStatus;
    // offset 3
    public byte uid;
    // offset 4
    public byte error;

    @Override
    public void fromRaw(byte[] raw) {
        super.fromRaw(raw);
        int index = 0;
        // The bytes are read in fixed order from raw[0]. A shorter array throws
        // ArrayIndexOutOfBoundsException at the first missing byte, after the earlier fields have
        // already been overwritten.
        present = raw[index++];
        powerStatus = raw[index++];
        uid = raw[index++];
        error = raw[index++];
    }

    /**
     * For example, 0x03 counts as present and 0x02 does not.
     */
    public boolean isPresent() {
        // Only bit 0 counts, as for the power supplies.
        return (present & 0x01) == 1;
    }

    public byte getPowerStatus() {
        return powerStatus;
    }

    public boolean getUid() {
        // Only bit 0 counts.
        return (uid & 0x01) == 1;
    }
}
