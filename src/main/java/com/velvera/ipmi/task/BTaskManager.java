/*
 * Formats a millisecond duration as zero-padded hours, minutes and seconds.
 */
package com.velvera.ipmi.task;

public class BTaskManager {
    /**
     * Elapsed time as hours, minutes and seconds, such as 00:01:05 for 65000 ms.
     */
    public static String printTimeString(long ms) {
        // Leftover milliseconds are truncated, so 3599999 ms gives 00:59:59. Hours are not
        // wrapped, so 90000000 ms gives 25:00:00.
        long seconds = ms / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
