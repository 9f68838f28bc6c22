/*
 * Bundles one viewer's open menu: its holder, the inventory, and click handlers keyed by integer.
 */
package com.jalsarel.kitsbypriyme.gui;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public record MenuSession(UUID viewer, MenuHolder holder, Inventory inventory,
                          Map<Integer, Consumer<InventoryClickEvent>> actions) {}
