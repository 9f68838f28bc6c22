/*
 * Renders a duration in seconds as text built from configured day, hour, minute and second
 * templates. The duration is split into those four units from largest to smallest. Each non-zero
 * unit fills the "{value}" placeholder of its template, and the pieces are joined with spaces.
 * Zero or negative durations use the configured no-cooldown text instead.
 */
package com.jalsarel.kitsbypriyme.util;

import com.jalsarel.kitsbypriyme.config.PluginConfig;

import java.util.ArrayList;
import java.util.List;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final long seconds, final PluginConfig config) {
        if (seconds <= 0) {
            return config.noCooldownText();
        }

        // For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second remaining.
        long remaining = seconds;
        final long days = remaining / 86_400L;
        remaining %= 86_400L;
        final long hours = remaining / 3_600L;
        remaining %= 3_600L;
        final long minutes = remaining / 60L;
        remaining %= 60L;

        final List<String> parts = new ArrayList<>(4);
        add(parts, days, config.timeDay());
        add(parts, hours, config.timeHour());
        add(parts, minutes, config.timeMinute());
        add(parts, remaining, config.timeSecond());
        return String.join(" ", parts);
    }

    private static void add(final List<String> parts, final long value, final String template) {
        // Zero units are left out, so 3600 renders only the hour part.
        if (value > 0) {
            parts.add(template.replace("{value}", Long.toString(value)));
        }
    }
}
