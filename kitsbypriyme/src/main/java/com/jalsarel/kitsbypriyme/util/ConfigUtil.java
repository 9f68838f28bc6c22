/*
 * Static helpers that clamp a menu row count to between 1 and 6, convert rows into a slot count of
 * nine per row, and check kit ids.
 */
package com.jalsarel.kitsbypriyme.util;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    public static int clampRows(int rows) {
        return Math.max(1, Math.min(6, rows));
    }

    public static int rowsToSize(int rows) {
        return clampRows(rows) * 9;
    }

    public static boolean isKitId(String id) {
        return id != null && id.matches("[a-zA-Z0-9_-]{1,32}");
    }
}
