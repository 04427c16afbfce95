/*
 * Gives code outside the package a buffered MOut, since the MOut constructor is protected.
 */
package com.velvera.ipmi.text;

public class MOutFactory {
    /**
     * An MOut that keeps what is printed, for getBufferContent and bufferToFile.
     */
    public static MOut createMOutInstanceWtihBufferOutput() {
        return new MOut(true);
    }
}
