// Stand-in for Paper's org.bukkit.inventory.Inventory: items by slot; empty slots hold null.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    void clear();
    InventoryHolder getHolder();
}
