/*
 * Decodes a management module's report into four flag bytes, each tested through bit 0.
 */
package com.velvera.ipmi.microblade;

/**
 * State of the management modules as reported by the one answering. Field comments give 1-based
 * offsets: offset n is raw[n - 1]. The record needs at least 4 bytes.
 */
public class CMM2CMMInfo extends AbstractModuleInfo {

    // offset 1
    public byte master;
    // offset 2, slot of the reporting module: 0 or 1
    public byte cmmSlot;
    // offset 3
    public byte otherCMMPresent;
    // offset 4
    public byte otherCMMAlive;

    @Override
    public void fromRaw(byte[] raw) {
        super.fromRaw(raw);
        // Only the first four bytes are read, so extra bytes are ignored and a shorter record
        // makes the array access throw.
        int index = 0;
        master = raw[index++];
        cmmSlot = raw[index++];
        otherCMMPresent = raw[index++];
        otherCMMAlive = raw[index++];
    }

    // Only bit 0 of each flag counts.

    public boolean isMaster() {
        // Only bit 0 counts, so a value of 3 reads true and 2 reads false.
        return (master & 0x01) == 1;
    }

    public boolean isOtherCMMPresent() {
        return (otherCMMPresent & 0x01) == 1;
    }

    public boolean isOtherCMMAlive() {
        return (otherCMMAlive & 0x01) == 1;
    }
}
