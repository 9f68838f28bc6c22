/*
 * Decides whether a kit layout, given as slot number to item, can be given to a player without
 * overwriting anything they already hold. It works on a copy of the storage contents and checks
 * every non-empty layout entry against it. Slots 0 to 35 need an empty storage slot. Slots 45 to
 * 49 stand for helmet, chestplate, leggings, boots and off hand, and need that equipment slot to
 * be empty. An item aimed at any other slot makes the whole kit fail.
 */
package com.jalsarel.kitsbypriyme.util;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class InventorySpace {

    private InventorySpace() {
    }

    public static boolean canFit(final PlayerInventory inventory, final Map<Integer, ItemStack> layout) {
        final ItemStack[] simulated = inventory.getStorageContents();
        for (int i = 0; i < simulated.length; i++) {
            // Air and zero-amount stacks become null, so later emptiness checks see a single form
            // of empty.
            simulated[i] = cloneOrNull(simulated[i]);
        }

        for (final Map.Entry<Integer, ItemStack> entry : layout.entrySet()) {
            final int slot = entry.getKey();
            // Empty layout entries need no room and are skipped before the slot is validated.
            if (isEmpty(entry.getValue())) {
                continue;
            }
            if (!isKitItemSlot(slot)) {
                return false;
            }
            if (isEquipmentSlot(slot)) {
                if (!isEmpty(equipmentAt(inventory, slot))) {
                    return false;
                }
                continue;
            }
            if (slot < 0 || slot >= 36) {
                continue;
            }
            // A storage array shorter than the slot number counts as no room.
            if (slot >= simulated.length || !isEmpty(simulated[slot])) {
                return false;
            }
            // The placed item is recorded in the copy, not the player's inventory.
            simulated[slot] = cloneOrNull(entry.getValue());
        }
        return true;
    }

    private static ItemStack cloneOrNull(final ItemStack item) {
        if (isEmpty(item)) {
            return null;
        }
        return item.clone();
    }

    private static boolean isKitItemSlot(final int slot) {
        return (slot >= 0 && slot < 36) || isEquipmentSlot(slot);
    }

    private static boolean isEquipmentSlot(final int slot) {
        return slot >= 45 && slot <= 49;
    }

    private static ItemStack equipmentAt(final PlayerInventory inventory, final int slot) {
        return switch (slot) {
            case 45 -> inventory.getHelmet();
            case 46 -> inventory.getChestplate();
            case 47 -> inventory.getLeggings();
            case 48 -> inventory.getBoots();
            case 49 -> inventory.getItemInOffHand();
            default -> null;
        };
    }

    /**
     * A stack counts as empty when it is null, air, or has an amount of zero or less.
     */
    private static boolean isEmpty(final ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }
}
