// Stand-in for Paper's org.bukkit.inventory.InventoryView: a menu above the viewer's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
}
