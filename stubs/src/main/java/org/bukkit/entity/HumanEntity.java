// Stand-in for Paper's org.bukkit.entity.HumanEntity: a player's inventory, cursor and open menu.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike Bukkit, where HumanEntity reaches CommandSender and getUniqueId through LivingEntity and
 * Entity, this stub extends CommandSender directly.
 */
public interface HumanEntity extends CommandSender, InventoryHolder {
    UUID getUniqueId();
    PlayerInventory getInventory();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
