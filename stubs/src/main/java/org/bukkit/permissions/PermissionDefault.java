// Stand-in for Paper's org.bukkit.permissions.PermissionDefault: who holds a permission that is not set on them.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** plugin.yml's words: true, false, op, not op. */
    public static PermissionDefault getByName(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        for (PermissionDefault value : values()) if (value.name().equals(key)) return value;
        return null;
    }
}
