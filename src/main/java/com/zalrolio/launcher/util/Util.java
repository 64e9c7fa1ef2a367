/*
 * Formats byte counts for display by dividing by 1024 until the value drops below 1024 or the unit
 * reaches TB.
 */
package com.zalrolio.launcher.util;

import java.util.Locale;

public final class Util {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private Util() {
    }

    /** 1024-based sizes with one decimal: 512 gives "512 B", 12897485 gives "12.3 MB". */
    public static String bytesIntoHumanReadable(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // The unit cap stops at TB, so 2^50 bytes prints as "1024.0 TB" rather than moving on to a
        // sixth unit.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
