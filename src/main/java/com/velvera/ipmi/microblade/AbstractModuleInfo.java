/*
 * Holds the raw record bytes and a module index that subclasses decode into fields. The index
 * defaults to 0 until setIndex is called.
 */
package com.velvera.ipmi.microblade;

/**
 * Base of the module records of a chassis: keeps the raw record and the module's index.
 */
public abstract class AbstractModuleInfo {

    // the record last given to fromRaw, null until then
    protected byte[] raw;

    private int index;

    /**
     * Stores the record. Subclasses call this first and then decode their fields.
     */
    public void fromRaw(byte[] raw) {
        // This stores a reference to the caller's array rather than a copy.
        this.raw = raw;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
