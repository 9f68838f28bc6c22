// Stand-in for Paper's org.bukkit.command.CommandSender; permission checks live here rather than in Permissible.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean isOp();
    boolean hasPermission(String name);
}
