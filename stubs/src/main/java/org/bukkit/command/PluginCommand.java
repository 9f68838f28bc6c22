// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command with its executor and completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** As in Bukkit, a disabled plug-in's command does nothing. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> options = owner.isEnabled() && completer != null ? completer.onTabComplete(sender, this, label, args) : null;
        return options == null ? List.of() : options;
    }
}
