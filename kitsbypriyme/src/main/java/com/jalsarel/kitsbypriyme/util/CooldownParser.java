/*
 * Turns cooldown text such as "90", "1h 30m" or "2days5mins" into a whole number of seconds,
 * returning an empty result for anything malformed or larger than Integer.MAX_VALUE. Input is
 * lowercased and stripped of whitespace first. A string of only digits is read directly as
 * seconds. Otherwise it must be an unbroken run of number-plus-unit parts that together cover the
 * whole string. Each part is scaled by its unit and added to a long total.
 */
package com.jalsarel.kitsbypriyme.util;

import java.util.Locale;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CooldownParser {

    /**
     * The longer unit spellings come before the single letters so that alternation consumes a
     * whole word like "minutes" rather than stopping at "m".
     */
    private static final Pattern PART = Pattern.compile("(\\d+)(days?|hours?|minutes?|mins?|seconds?|secs?|d|h|m|s)");

    private CooldownParser() {
    }

    public static OptionalInt parseSeconds(final String input) {
        if (input == null || input.isBlank()) {
            return OptionalInt.empty();
        }
        final String normalized = input.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        // A bare number such as "90" means 90 seconds.
        if (normalized.matches("\\d+")) {
            return parseLongSeconds(normalized);
        }

        final Matcher matcher = PART.matcher(normalized);
        long total = 0;
        int index = 0;
        while (matcher.find()) {
            // find() would silently skip unmatched characters, so a gap between matches, as in
            // "x5m" or "5m!2s", rejects the input.
            if (matcher.start() != index) {
                return OptionalInt.empty();
            }
            final Long amount = parseLong(matcher.group(1));
            if (amount == null) {
                return OptionalInt.empty();
            }
            final long multiplier = multiplier(matcher.group(2));
            // Overflow in either step saturates at Long.MAX_VALUE, which the next check then
            // rejects; "1h30m" gives 3600 + 1800 = 5400.
            total = add(total, multiply(amount, multiplier));
            if (total > Integer.MAX_VALUE) {
                return OptionalInt.empty();
            }
            index = matcher.end();
        }
        // This catches trailing junk, and also input with no match at all, such as "abc", where
        // index stays 0.
        if (index != normalized.length()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) total);
    }

    private static OptionalInt parseLongSeconds(final String value) {
        final Long parsed = parseLong(value);
        if (parsed == null || parsed > Integer.MAX_VALUE) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(parsed.intValue());
    }

    private static Long parseLong(final String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static long add(final long left, final long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    private static long multiply(final long left, final long right) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Only the first letter matters, so "m", "min", "mins" and "minutes" all give 60, while "s",
     * "sec" and "seconds" fall to the default of 1.
     */
    private static long multiplier(final String unit) {
        return switch (unit.charAt(0)) {
            case 'd' -> 86_400L;
            case 'h' -> 3_600L;
            case 'm' -> 60L;
            default -> 1L;
        };
    }
}
