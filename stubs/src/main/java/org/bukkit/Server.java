// Stand-in for Paper's org.bukkit.Server: the members this plug-in and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    /** The online player with this id, or null. */
    Player getPlayer(UUID id);
    boolean getOnlineMode();
    String getVersion();
    String getName();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
