package com.jalsarel.kitsbypriyme.update;

import java.math.BigInteger;

/**
 * Orders version numbers part by part, split at dots, dashes and plus signs. Numeric parts compare
 * by value, so 1.10.0 comes after 1.9.2; other parts compare as text, ignoring case. A missing part
 * counts as 0, so 1.2 equals 1.2.0.
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    public static int compare(final String left, final String right) {
        final String[] leftParts = left.split("[.+-]");
        final String[] rightParts = right.split("[.+-]");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            final String a = i < leftParts.length ? leftParts[i] : "0";
            final String b = i < rightParts.length ? rightParts[i] : "0";
            final int result = a.matches("\\d+") && b.matches("\\d+") ? new BigInteger(a).compareTo(new BigInteger(b)) : a.compareToIgnoreCase(b);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
