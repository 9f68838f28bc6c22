/*
 * Tags an inventory as one of the plugin's menus by carrying a random per-instance id, its
 * MenuType and the kit id it concerns.
 */
package com.jalsarel.kitsbypriyme.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class MenuHolder implements InventoryHolder {
    private final UUID id = UUID.randomUUID();
    private final MenuType type;
    private final String kitId;
    private Inventory inventory;

    public MenuHolder(MenuType type, String kitId) {
        this.type = type;
        this.kitId = kitId;
    }

    public UUID id() { return id; }
    public MenuType type() { return type; }
    public String kitId() { return kitId; }
    /**
     * The inventory is set after construction, so getInventory returns null until this setter
     * runs.
     */
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override @NotNull public Inventory getInventory() { return inventory; }
}
